package com.pelrorel.social_core_lib.fragments;

/** Nothing opens this screen; EditProfileFragment's back handling only looks it up by class. */
public class ActivityCategoriesFragment extends BaseFragment {
}
