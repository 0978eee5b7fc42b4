/*
 * Shows a CommentsFragment for a post and a user passed as parcelables. When the user backs out,
 * it returns the fragment's post to the caller as an OK result. Incoming chat messages are
 * forwarded to a chat fragment or to the active fragment. The fragment is tagged with its class
 * name so that onBackPressed and later lookups can find it.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.feed.Post;
import com.pelrorel.social_core_lib.fragments.ChatFragment;
import com.pelrorel.social_core_lib.fragments.CommentsFragment;
import com.pelrorel.social_core_lib.interfaces.ChatEventListener;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppUtils;

/**
 * This class is responsible for creating activity to show comments of feed
 * (shots/moments)
 */
public class FeedCommentsActivity extends BaseActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_feed_comments);

		setTheme(R.style.AppTheme);

		initOverlayViews();

		// Without extras, no fragment is created and the ad manager is not attached; the screen is
		// still tracked below.
		if (getIntent().getExtras() != null) {
			final Post post = getIntent().getParcelableExtra("post");
			final WPRFetisher user = getIntent().getParcelableExtra("user");
			final boolean showKeyboard = getIntent().getBooleanExtra("showKeyboard", false);

			final CommentsFragment fragment = new CommentsFragment();
			final Bundle bundle = new Bundle();

			bundle.putParcelable("post", post);
			bundle.putParcelable("user", user);
			bundle.putBoolean("showKeyboard", showKeyboard);

			fragment.setArguments(bundle);

			final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

			// After recreation the restored fragment is kept, and this new one is discarded
			// without being added.
			if (savedInstanceState == null) {
				fragmentTransaction.add(R.id.fragmentContainer, fragment, CommentsFragment.class.getName());

				fragmentTransaction.commit();
			}

			AdManager.getInstance().attachActivity(this);
		}

		AppUtils.trackScreen(this, "Shots/moments comments");
	}

	@Override
	public void onBackPressed() {
		final CommentsFragment fragment = (CommentsFragment) getSupportFragmentManager().findFragmentByTag(CommentsFragment.class.getName());

		// A result is set only when the fragment is found and canOpen(null) returns false; when no
		// fragment is found, no result is set here before the activity closes.
		if (fragment != null) {
			if (fragment.canOpen(null)) {
				return;
			}

			// return the post so the caller can update its comments count
			final Intent intent = new Intent();
			intent.putExtra("post", fragment.getPost());

			setResult(Activity.RESULT_OK, intent);
		}

		super.onBackPressed();
	}

	@Override
	protected void showChatMessage(ChatMessage message) {
		super.showChatMessage(message);
		// A ChatFragment found by its class-name tag takes precedence over activeFragment;
		// whichever one is used must implement ChatEventListener, or the cast throws
		// ClassCastException.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
		if (fragment != null) {
			((ChatEventListener) fragment).onChatMessage(message);
		} else if (activeFragment != null) {
			((ChatEventListener) activeFragment).onChatMessage(message);
		}
	}

}
