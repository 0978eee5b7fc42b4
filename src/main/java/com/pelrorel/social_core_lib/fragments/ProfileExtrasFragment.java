package com.pelrorel.social_core_lib.fragments;

/** Nothing opens this screen; ProfileFragment's back handling only looks it up by class. */
public class ProfileExtrasFragment extends BaseFragment {
}
