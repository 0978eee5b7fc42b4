package com.pelrorel.social_core_lib.fragments;

/** Nothing opens this screen; CompetitionFragment's back handling only looks it up by class. */
public class ChildDetailFragment extends BaseFragment {
}
