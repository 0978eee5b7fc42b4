package com.pelrorel.social_core_lib.fragments;

/** Nothing opens this screen; SpecificUsersFragment's back handling only looks it up by class. */
public class FileModelDetailsFragmentPlaceholder extends BaseFragment {
}
