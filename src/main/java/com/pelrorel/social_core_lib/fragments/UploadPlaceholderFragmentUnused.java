package com.pelrorel.social_core_lib.fragments;

/** Nothing opens this screen; BaseActivity's back handling only looks it up by class. */
public class UploadPlaceholderFragmentUnused extends BaseFragment {
}
