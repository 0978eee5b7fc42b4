package com.pelrorel.social_core_lib.fragments;

import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reloads the first page of users with the pager's current filters. It then replaces the list,
 * inserts ads from index 0 and rebuilds the adapter.
 */
class ProfilePagerFragment$1 implements Runnable {
  final ProfilePagerFragment fragment;

  ProfilePagerFragment$1(ProfilePagerFragment pagerFragment) {
    this.fragment = pagerFragment;
  }

  @Override
  public void run() {
     ApiClient.
                buildUserIdentity().
                getUserList(this.fragment.activity, GlobalData.getGlobal().getLocation(), 0,
                        24, this.fragment.filters, true, false, this.fragment.eventId!=null  ||  this.fragment.surveyId!=-1 || this.fragment.eliteType!=null
                                || this.fragment.fileModelId!=null, 

                        new ApiClient.JsonIndexCallback() {

                            @Override 
                            public void onResult(JSONArray fetishersData, int messageId) {


                                // A new list replaces the old one, so existing pages refer to
                                // stale data until the adapter is rebuilt below. Entries that fail
                                // to parse are skipped.
                                fragment.fetishers = new ArrayList<WPRFetisher>();
                                for (int i = 0; i < fetishersData.length(); i++) {
                                    try {
                                        fragment.fetishers.add(new WPRFetisher(fetishersData.getJSONObject(i)));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                               fragment.insertAdSlots(0);
                               fragment.setupViewPager();

                            }
                        }, null);
  }
}
