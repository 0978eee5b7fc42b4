/*
 * Shows a full-screen share overlay for either a user profile or a feed post. It adds itself to a
 * host group, covers that group with a blurred snapshot of it, and slides a button menu up from
 * the bottom. One of showForUser or showForPost stores the target and navigation data and then
 * calls buildMenu, which labels the buttons for that target, wires the clicks and starts the entry
 * animation. Clicking a button either opens an in-app sharing fragment in containerId, or fetches
 * a share link through ApiClient and then copies it or sends it by email, SMS or an external
 * messaging app. The overlay removes itself from its parent and clears showing at the end of
 * either the hide animation or the copy-success fade-out.
 */
package com.pelrorel.social_core_lib.customviews;


import com.pelrorel.resources.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.fragments.ShareWithGroupFragment;
import com.pelrorel.social_core_lib.fragments.SpecificUsersFragment;
import com.pelrorel.social_core_lib.utils.AdManager;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Acts as its own click listener for every menu button, so onClick tells the buttons apart by view
 * id.
 */
public class SharePopupMenu extends RelativeLayout implements View.OnClickListener {

	/**
	 * The group the overlay attaches to and whose drawn content becomes the blurred backdrop; it
	 * must be set before buildMenu runs.
	 */
	ViewGroup parentView;
	/**
	 * Used to launch the messaging app intent, to title the share chooser and to track events; it
	 * is set only by the two show methods.
	 */
	Context hostContext;

	/**
	 * Each fetch callback writes the link here just before calling the action that reads it, so it
	 * stays null until the first fetch succeeds.
	 */
	String shareLink = null;
	private boolean showing = false;

	/**
	 * The share target. Label and message code checks user before post, so user wins if both are
	 * set.
	 */
	private WPRFetisher user;
	private Bitmap avatarBitmap;

	private com.pelrorel.social_core_lib.feed.Post post;
	private String competitionName;

	/**
	 * Receives addChildFragment calls for the keeper and group shares, always into containerId.
	 */
	com.pelrorel.social_core_lib.fragments.BaseFragment fragmentNavigator;
	private int containerId;

	/**
	 * Only calls super; nothing is inflated or attached until a show method runs.
	 */
	public SharePopupMenu(Context context) {
		super(context);
	}

	/**
	 * avatarBitmap may be null, in which case the profile email goes out without an attachment.
	 */
	public void showForUser(final ViewGroup parentView, com.pelrorel.social_core_lib.fragments.BaseFragment fragmentNavigator, int containerId, WPRFetisher user, Bitmap avatarBitmap) {
		this.hostContext = getContext();
		this.showing = true;
		this.user = user;
		this.avatarBitmap = avatarBitmap;
		this.parentView = parentView;
		this.fragmentNavigator = fragmentNavigator;
		this.containerId = containerId;
		buildMenu();
	}

	public void showForPost(final ViewGroup parentView, com.pelrorel.social_core_lib.fragments.BaseFragment fragmentNavigator, int containerId, com.pelrorel.social_core_lib.feed.Post post, String competitionName) {
		// The context must be a BaseActivity, since the cast fails otherwise; the error callbacks
		// in onClick cast the same way.
		this.hostContext = ((com.pelrorel.social_core_lib.activities.BaseActivity)getContext());
		this.showing = true;
		this.post = post;
		this.parentView = parentView;
		this.competitionName = competitionName;
		this.fragmentNavigator = fragmentNavigator;
		this.containerId = containerId;
		buildMenu();
	}

	private void buildMenu() {
		//we are about to show interface dialog
		AdManager.getInstance().setReady(false);

		// The view's context must be an Activity to get its inflater. Passing this as the root
		// attaches the inflated children directly to the overlay.
		LayoutInflater inflater = ((Activity) this.getContext()).getLayoutInflater();
		inflater.inflate(R.layout.profile_share_popup_menu, this);

		this.parentView.addView(this);

		TextView close_activities_menu = (TextView) this.findViewById(R.id.close_activities_menu);
		TextView shareWithAKeeper = (TextView) this.findViewById(R.id.shareWithAKeeper);
		TextView shareViaEmail = (TextView) this.findViewById(R.id.shareViaEmail);
		TextView shareViaTextMessage = (TextView) this.findViewById(R.id.shareViaTextMessage);
		TextView copyProfileLink = (TextView) this.findViewById(R.id.copyProfileLink);
		TextView share_copy_text = (TextView) this.findViewById(R.id.share_copy_text);
		TextView shareWithGroup = (TextView) this.findViewById(R.id.shareWithGroup);
		TextView shareWhatsapp = (TextView) this.findViewById(R.id.shareWhatsapp);

		// The label texts come from translation keys. If neither user nor post is set, only the
		// close label changes and the rest keep their layout defaults.
		close_activities_menu.setText(AppUtils.translate(getContext(),"close9").toUpperCase());

		if(user != null) {
			share_copy_text.setText(AppUtils.translate(getContext(), "share_copied"));
			copyProfileLink.setText(AppUtils.translate(getContext(),"share_copy_link").toUpperCase());
			shareWhatsapp.setText(AppUtils.translate(getContext(),"shr_wu_key").toUpperCase());
			shareViaEmail.setText(AppUtils.translate(getContext(),"email3").toUpperCase());
			shareViaTextMessage.setText(AppUtils.translate(getContext(),"messages").toUpperCase());
			shareWithAKeeper.setText(AppUtils.translate(getContext(),"farward").toUpperCase());
			shareWithGroup.setText(AppUtils.translate(getContext(),"farward_group").toUpperCase());
		}
		else if(post != null) {
			shareWithAKeeper.setText(AppUtils.translate(getContext(),"share_photo_keeper").toUpperCase());
			shareViaEmail.setText(AppUtils.translate(getContext(),"share_photo_email").toUpperCase());
			shareViaTextMessage.setText(AppUtils.translate(getContext(),"share_photo_message").toUpperCase());
			copyProfileLink.setText(AppUtils.translate(getContext(),"share_photo_link").toUpperCase());
			share_copy_text.setText(AppUtils.translate(getContext(),"copy_photo_link"));
			shareWithGroup.setText(AppUtils.translate(getContext(),"share_photo_group").toUpperCase());
			shareWhatsapp.setText(AppUtils.translate(getContext(),"share_photo_whatsapp").toUpperCase());
		}

		// The messaging button is left out here because it gets touch fade only when its app is
		// installed (see below).
		AppUtils.enableTouchFade(close_activities_menu);
		AppUtils.enableTouchFade(shareWithAKeeper);
		AppUtils.enableTouchFade(shareViaEmail);
		AppUtils.enableTouchFade(shareViaTextMessage);
		AppUtils.enableTouchFade(copyProfileLink);
		AppUtils.enableTouchFade(shareWithGroup);

		ImageView blurredImage = (ImageView) findViewById(R.id.activities_menu_blurred);
		// Takes a snapshot of the host group, blurs it and recycles the snapshot once blurBitmap
		// returns, because only the blurred result is shown. That result is freed when the hide
		// animation ends.
		Bitmap sourceBitmap = com.pelrorel.social_core_lib.utils.ImageUtils.captureViewBitmap(parentView);
		Bitmap blurred = com.pelrorel.social_core_lib.utils.ImageUtils.blurBitmap(getContext(), sourceBitmap, 3);
		sourceBitmap.recycle();
		blurredImage.setImageBitmap(blurred);

		// consume all touches so they don't reach the views below the popup
		blurredImage.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				}
				return true;
			}
		});

		// share_copy_text gets no listener because it is only the label of the copy-success layer.
		close_activities_menu.setOnClickListener(this);
		shareWithAKeeper.setOnClickListener(this);
		shareViaEmail.setOnClickListener(this);
		shareViaTextMessage.setOnClickListener(this);
		copyProfileLink.setOnClickListener(this);
		shareWithGroup.setOnClickListener(this);

		// If the package is missing, the button stays disabled and half transparent and has no
		// listener, so it can never reach onClick.
		if(isPackageInstalled("com.whatsapp")) {
			AppUtils.enableTouchFade(shareWhatsapp);
			shareWhatsapp.setOnClickListener(this);
		}
		else {
			shareWhatsapp.setEnabled(false);
			AppUtils.setAlphaCompat(shareWhatsapp, 0.5f);
		}

		animateIn();
	}

	/**
	 * The overlay is removed only when the 500 ms slide-down ends, so isShowing still returns true
	 * while it leaves.
	 */
	public void hide() {
		animateOut();
	}

	/**
	 * The backdrop fades from 0 to 1 alpha while the menu slides from one full own height below
	 * its place (Y delta 1.0 relative to self) up to 0, both over 500 ms.
	 */
	private void animateIn() {
		View transparentLayer = this.findViewById(R.id.activities_menu_background);
		transparentLayer.startAnimation(new AlphaAnimation(0.0f, 1.0f) {
			{
				setDuration(500);
			}
		});

		RelativeLayout layout_activities_menu = (RelativeLayout) this.findViewById(R.id.activities_menu);
		TranslateAnimation translateUpAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f) {
			{
				setDuration(500);
			}
		};
		layout_activities_menu.startAnimation(translateUpAnimation);
	}

	private void animateOut() {

		View transparentLayer = this.findViewById(R.id.activities_menu_background);
		transparentLayer.startAnimation(new AlphaAnimation(1.0f, 0.0f) {
			{
				setDuration(500);
			}
		});

		final RelativeLayout layout_activities_menu = (RelativeLayout) this.findViewById(R.id.activities_menu);
		// This mirrors animateIn: the menu slides from 0 to one own height down. Only this slide
		// carries the listener that tears the overlay down.
		TranslateAnimation translateDownAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f) {
			{
				setDuration(500);
				setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The overlay is removed from the parent first. findViewById still works
						// afterwards because the inflated children remain inside this view.
						SharePopupMenu.this.parentView.removeView(SharePopupMenu.this);
						SharePopupMenu.this.showing = false;

						ImageView blurredImage = (ImageView) SharePopupMenu.this.findViewById(R.id.activities_menu_blurred);
						// Releases the blurred bitmap created in buildMenu and then clears the
						// drawable, so the backdrop image is not kept after the overlay closes.
						com.pelrorel.social_core_lib.utils.ImageUtils.releaseImageBitmap(blurredImage, SharePopupMenu.this.getContext());
						com.pelrorel.social_core_lib.utils.ImageUtils.clearImageDrawable(blurredImage, SharePopupMenu.this.getContext());
					}
				});
			}
		};

		layout_activities_menu.startAnimation(translateDownAnimation);

	}

	@Override
	public void onClick(View v) {
		// Copy does not call hide; copyToClipboard runs its own slide, success message and
		// fade-out instead.
		if (v.getId() == R.id.copyProfileLink) {
			// The link kind is chosen by post != null, so PICTURE with the post id is used if a
			// post is set and PROFILE with the user id otherwise. Here post takes precedence,
			// unlike the label branches, which check user first.
			ApiClient.buildUserIdentity().fetchStringValue(getContext(), post != null ? AppTypes.ActivityKind.PICTURE : AppTypes.ActivityKind.PROFILE, post != null ? post.getPostId() : user.getUserId(), new ApiClient.StringCallback() {
				@Override
				public void onResult(String value) {
					shareLink = value;
					copyToClipboard();
				}
				@Override
				public void onError(int code) {
					((com.pelrorel.social_core_lib.activities.BaseActivity)getContext()).showNetworkErrorPopup();
				}
			});
		} else {
			// Every other button starts the 500 ms hide first. For the link-based actions, the
			// fetch and the later launch run while the overlay is leaving or after it has gone.
			hide();
			if (v.getId() == R.id.shareWithAKeeper) {
				// Both fragment shares pass the target the same way: user id and name for a
				// profile, or the post as a Parcelable plus competitionName when it is non-null.
				SpecificUsersFragment specificUsersFragment = new SpecificUsersFragment();
				Bundle args = new Bundle();
				args.putBoolean("searchFavorites", true);
				args.putBoolean("showHeader", true);
				if(user != null) {
					args.putString("shareUserId", user.getUserId());
					args.putString("shareUserName", user.getUsername());
				} else if(post != null) {
					args.putParcelable("sharePost", post);
					if(competitionName != null) {
						args.putString("competitionName", competitionName);
					}
				}
				args.putInt("FragmentAnimationType", AppTypes.PhotoSide.FRONT.getCode());
				specificUsersFragment.setArguments(args);
				// The keeper list slides in from the right, while the group list below slides in
				// from the bottom.
				fragmentNavigator.addChildFragment(specificUsersFragment, R.anim.slide_in_from_right, containerId);
			} else if (v.getId() == R.id.shareViaEmail) {
				// On success, the email is composed from the fetched link. On any error code, the
				// host activity's network error popup is shown and nothing is sent.
				ApiClient.buildUserIdentity().fetchStringValue(getContext(), post != null ? AppTypes.ActivityKind.PICTURE : AppTypes.ActivityKind.PROFILE, post != null ? post.getPostId() : user.getUserId(), new ApiClient.StringCallback() {
					@Override
					public void onResult(String value) {
						shareLink = value;
						shareViaEmail();
					}
					@Override
					public void onError(int code) {
						((com.pelrorel.social_core_lib.activities.BaseActivity)getContext()).showNetworkErrorPopup();
					}
				});
			} else if (v.getId() == R.id.shareViaTextMessage) {
				ApiClient.buildUserIdentity().fetchStringValue(getContext(), post != null ? AppTypes.ActivityKind.PICTURE : AppTypes.ActivityKind.PROFILE, post != null ? post.getPostId() : user.getUserId(), new ApiClient.StringCallback() {
					@Override
					public void onResult(String value) {
						shareLink = value;
						shareViaTextMessage();
					}
					@Override
					public void onError(int code) {
						((com.pelrorel.social_core_lib.activities.BaseActivity)getContext()).showNetworkErrorPopup();
					}
				});
			} else if(v.getId() == R.id.shareWithGroup) {
				ShareWithGroupFragment shareWithGroupFragment = new ShareWithGroupFragment();
				Bundle args = new Bundle();
				args.putBoolean("searchGroups", true);
				args.putBoolean("showHeader", true);
				if(user != null) {
					args.putString("shareUserId", user.getUserId());
					args.putString("shareUserName", user.getUsername());
				} else if(post != null) {
					args.putParcelable("sharePost", post);
					if(competitionName != null) {
						args.putString("competitionName", competitionName);
					}
				}
				args.putInt("FragmentAnimationType", AppTypes.PhotoSide.FRONT.getCode());
				shareWithGroupFragment.setArguments(args);
				fragmentNavigator.addChildFragment(shareWithGroupFragment, R.anim.slide_in_from_bottom, containerId);
			} else if(v.getId() == R.id.shareWhatsapp){
				// Like the email and SMS paths, this waits for the link before building the
				// message.
				ApiClient.buildUserIdentity().fetchStringValue(getContext(), post != null ? AppTypes.ActivityKind.PICTURE : AppTypes.ActivityKind.PROFILE, post != null ? post.getPostId() : user.getUserId(), new ApiClient.StringCallback() {
					@Override
					public void onResult(String value) {
						shareLink = value;
						shareViaWhatsapp();
					}
					@Override
					public void onError(int code) {
						((com.pelrorel.social_core_lib.activities.BaseActivity)getContext()).showNetworkErrorPopup();
					}
				});
			}
		}
	}

	/**
	 * Picks the message text. A profile uses whatsapp_profile_share. One's own post uses
	 * share_comp with <$competition$> replaced by competitionName when it has a competition id,
	 * and share_my_photo otherwise. Someone else's post uses share_others_photo. Each text is
	 * followed by a space and the link.
	 */
	private void shareViaWhatsapp() {
		String whatsappstr = null;

		if(user != null) {
			whatsappstr = AppUtils.translate(getContext(),"whatsapp_profile_share") + " " + shareLink;
		}
		else if(post != null) {
			boolean mine = post.getUserId().equals(GlobalData.getGlobal().getMySelf().getUserId());
			// The unbraced else pairs with the competition check, and the braced else pairs with
			// the mine check.
			if(mine)
				if(post.getCompetitionId() != null)
					whatsappstr = AppUtils.translate(getContext(),"share_comp").replace("<$competition$>",competitionName) + " " + shareLink;
				else
					whatsappstr = AppUtils.translate(getContext(),"share_my_photo") + " " + shareLink;
			else {
				whatsappstr = AppUtils.translate(getContext(),"share_others_photo") + " " + shareLink;
			}
		}

		// The intent names the messaging app's contact picker component directly and sets no
		// action, so the text goes straight to that app instead of through a chooser.
		ComponentName comp = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
		Intent intent = new Intent();
		intent.setComponent(comp);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, whatsappstr);
		hostContext.startActivity(intent);
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, which is the only way
	 * installed becomes false.
	 */
	private boolean isPackageInstalled(String packagename)
	{
		PackageManager pm = getContext().getPackageManager();
		boolean installed = true;
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	/**
	 * The message/rfc822 type limits handlers to mail apps. A profile email is launched at once,
	 * while a post email launches the chooser only from the image callback below, after the
	 * picture is attached or fails to load.
	 */
	private void shareViaEmail() {
		final Intent mailIntent = new Intent(Intent.ACTION_SEND);
		mailIntent.setType("message/rfc822");

		if(user != null) {
			if(avatarBitmap != null) {
				mailIntent.putExtra(Intent.EXTRA_STREAM, saveBitmapToUri(avatarBitmap));
			}

			mailIntent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.translate(getContext(), "email_subject_share"));
			mailIntent.putExtra(Intent.EXTRA_TEXT, getMailStringShareProfile());
			startShareChooser(mailIntent);
		}
		else if(post != null) {
			boolean mine = post.getUserId().equals(GlobalData.getGlobal().getMySelf().getUserId());
			if(mine) {
				if(post.getCompetitionId() != null)
					mailIntent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.translate(getContext(), "image_email_subject_share"));
				else
					mailIntent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.translate(getContext(), "share_my_photo_subject"));
			}
			else
				mailIntent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.translate(getContext(), "share_others_photo_subject"));

			// The body is built from the link already stored by the fetch callback in onClick.
			mailIntent.putExtra(Intent.EXTRA_TEXT, getMailStringShareImage());

			String img600Url = com.pelrorel.social_core_lib.utils.ImageUtils.buildImageUrl(post.getItemUrl(), 600, 0, AppTypes.MaskType.NO_MASK, -1, 80);

			img600Url = AppUtils.prefixWithMediaUrl(img600Url);

			// The null check matters because Volley's ImageLoader calls onResponse with a null
			// bitmap when the image is not cached and calls it again once loaded. The chooser
			// therefore opens only on the call that has a bitmap.
			ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {

				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					if (response.getBitmap() != null) {
						mailIntent.putExtra(Intent.EXTRA_STREAM, saveBitmapToUri(response.getBitmap()));
						startShareChooser(mailIntent);
					}
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					// A failed image load still sends the email, just without the picture.
					startShareChooser(mailIntent);
				}
			};
			ImageLoader imageLoader = VolleySingleton.getInstance(getContext()).getImageLoader();
			// In Volley, a maxHeight of 0 means no height limit, so the loaded image is scaled
			// only to fit within 600 pixels of width.
			imageLoader.get(img600Url, listener, 600, 0);
		}
	}

	/**
	 * Both profile and post emails come through here, so both use the share_profile_title chooser
	 * title and the profile email tracking event.
	 */
	private void startShareChooser(Intent intent) {
		try {

			getContext().startActivity(Intent.createChooser(intent, AppUtils.translate(this.hostContext, "share_profile_title")));
			AppUtils.trackEvent(this.hostContext, "Share Profile - Email", "share profile", null);

		} catch (ActivityNotFoundException ex) {
			((com.pelrorel.social_core_lib.activities.BaseActivity)getContext()).showTextOverlay("no_email_clients", AppUtils.translate(this.getContext(), "ok"), null, true, new OnClickListener() {
				@Override
				public void onClick(View v) {
					((com.pelrorel.social_core_lib.activities.BaseActivity)getContext()).hideOverlay(true);
				}
			});
		}
	}

	/**
	 * Joins the translated body parts, the link and both store URLs, then replaces every
	 * <$appname$> token in the whole text with the app's display name. The result reads: text1
	 * text2, a blank line, the link, a blank line, text3, a blank line, text4 - Android URL, a
	 * line break, text5 text6 - iOS URL, a blank line, text7.
	 */
	private String getMailStringShareProfile() {
		return (AppUtils.translate(this.getContext(), "email_body_text1") + " " +
				AppUtils.translate(this.getContext(), "email_body_text2") + "\n\n" +
				this.shareLink +
				"\n\n" + AppUtils.translate(this.getContext(), "email_body_text3") +
				"\n\n" + AppUtils.translate(this.getContext(), "email_body_text4") + " - " + ConfigManager.getInstance().getConfig().getAndroidStoreUrl() +
				"\n" + AppUtils.translate(this.getContext(), "email_body_text5") +
				" " + AppUtils.translate(this.getContext(), "email_body_text6") + " - " + ConfigManager.getInstance().getConfig().getIosStoreUrl() +
				"\n\n" + AppUtils.translate(this.getContext(), "email_body_text7"))
				.replace("<$appname$>", getContext().getString(R.string.appDisplayableName));
	}

	/**
	 * Only the opening differs from the profile body. A competition post of one's own uses the two
	 * image_email_body texts without the link; any other post puts the link right after the
	 * translated text with no separator. The shared store-link tail follows.
	 */
	private String getMailStringShareImage() {

		String ret;
		boolean mine = post.getUserId().equals(GlobalData.getGlobal().getMySelf().getUserId());

		if(mine) {
			if(post.getCompetitionId() != null)
				ret = AppUtils.translate(getContext(),"image_email_body_text1") +
						" " + AppUtils.translate(getContext(), "image_email_body_text2") +
						"\n\n";
			else
				ret = AppUtils.translate(getContext(),"share_my_photo") +
						this.shareLink +
						"\n\n";
		}
		else {
			ret = AppUtils.translate(getContext(), "share_others_photo") + this.shareLink + "\n\n";
		}
		return (ret +
				AppUtils.translate(this.getContext(), "email_body_text3") +
				"\n\n" + AppUtils.translate(this.getContext(), "email_body_text4") + " - " + ConfigManager.getInstance().getConfig().getAndroidStoreUrl() +
				"\n" + AppUtils.translate(this.getContext(), "email_body_text5") +
				" " + AppUtils.translate(this.getContext(), "email_body_text6") + " - " + ConfigManager.getInstance().getConfig().getIosStoreUrl() +
				"\n\n" + AppUtils.translate(this.getContext(), "email_body_text7"));
	}

	/**
	 * Writes the bitmap as PNG to one fixed file, userProfile.png, in the app's external files
	 * directory, overwriting it on every call. It returns a file Uri for that path even when
	 * writing threw IOException.
	 */
	private Uri saveBitmapToUri(Bitmap bmp) {

		String file_path = getContext().getExternalFilesDir(null).getAbsolutePath();

		File file = new File(file_path + "/userProfile.png");
		try{
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 20 /*ignored for PNG*/, out);
			out.flush();
			out.close();

		} catch(IOException e){
			e.printStackTrace();
		}

		return Uri.fromFile(file);
	}

	/**
	 * Uses ACTION_SENDTO with an empty sms: address, so the messaging app opens with sms_body
	 * prefilled and the user chooses the recipient.
	 */
	private void shareViaTextMessage() {
		String smsBody = null;
		Intent sendIntent;
		try {
			sendIntent = new Intent(Intent.ACTION_SENDTO);
			sendIntent.setData(Uri.parse("sms:"));
		
		if(user != null) {
			smsBody = AppUtils.translate(this.getContext(), "sms_profile_share") + "\n" + this.shareLink;
			sendIntent.putExtra("sms_body", smsBody);
			AppUtils.trackEvent(this.hostContext, "Share Profile - Send Text Message", "share profile", null);
		}
		else if(post != null) {
			boolean mine = post.getUserId().equals(GlobalData.getGlobal().getMySelf().getUserId());
			if(mine) {
				if(post.getCompetitionId() != null)
					sendIntent.putExtra("sms_body", AppUtils.translate(getContext(), "share_comp").replace("<$competition$>",competitionName) + "\n" + this.shareLink);
				else
					sendIntent.putExtra("sms_body", AppUtils.translate(getContext(), "share_my_photo") + "\n" + this.shareLink);
			}
			else {
				sendIntent.putExtra("sms_body", AppUtils.translate(getContext(), "share_others_photo") + "\n" + this.shareLink);
			}

			// The stream extra can reach the launched intent only when the image is already
			// cached. In that case Volley calls onResponse synchronously inside get, before
			// startActivity below runs.
			VolleySingleton.getInstance(getContext()).getImageLoader().get(AppUtils.prefixWithMediaUrl(post.getItemUrl()), new ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					if (response.getBitmap() != null) {
						sendIntent.putExtra(Intent.EXTRA_STREAM, saveBitmapToUri(response.getBitmap()));
					}
				}

				@Override
				public void onErrorResponse(VolleyError error) {
				}

			}, 600, 0);

			AppUtils.trackEvent(this.hostContext, "Share Image - Send Text Message", "share image", null);
		}

		// If no app handles sms:, the ActivityNotFoundException is caught and nothing is shown.
		getContext().startActivity(sendIntent);
		}catch (ActivityNotFoundException ex) {
		}
	}

	/**
	 * Copies the link, then plays the copy sequence: the menu slides down over 700 ms and is set
	 * to GONE, the success layer fades in over 700 ms, holds, and the whole overlay fades out. In
	 * total this takes about 700 + 1000 + 700 ms before the overlay is removed.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void copyToClipboard() {
		String copyLink = null;
		// Both branches copy the same link and differ only in the tracked event. With neither
		// target set, copyLink stays null.
		if (user != null) {
			copyLink = shareLink;
			AppUtils.trackEvent(this.hostContext, "Share Profile - Copy To Clipboard", "share profile", null);
		}
		else if(post != null) {
			copyLink = shareLink;
			AppUtils.trackEvent(this.hostContext, "Share Image - Copy To Clipboard", "share image", null);
		}
		// Below Honeycomb, only the old text clipboard exists. From Honeycomb on, ClipData is used
		// with the link as both its label and its text.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(copyLink);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.newPlainText(copyLink, copyLink);
			clipboard.setPrimaryClip(clip);
		}

		final RelativeLayout layout_activities_menu = (RelativeLayout) this.findViewById(R.id.activities_menu);
		TranslateAnimation translateDownAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f) {
			{
				setDuration(700);
				setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						layout_activities_menu.setVisibility(View.GONE);
					}
				});
			}
		};
		layout_activities_menu.startAnimation(translateDownAnimation);

		RelativeLayout copySuccessLayer = (RelativeLayout) findViewById(R.id.share_copy_success_wrap);
		AlphaAnimation a = new AlphaAnimation(0.0f, 1.0f) {
			{
				setDuration(700);
				setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						
							// Holds the success message for one second before the fade-out starts.
							AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f) {
								{
									setStartOffset(1000);
									setDuration(700);
									setAnimationListener(new Animation.AnimationListener() {
										public void onAnimationStart(Animation animation) {
										}
										public void onAnimationRepeat(Animation animation) {
										}

										@Override
										public void onAnimationEnd(Animation animation) {
											SharePopupMenu.this.parentView.removeView(SharePopupMenu.this);
											SharePopupMenu.this.showing = false;									}
									});
								}
							};
							// The fade-out runs on the whole overlay, not on the success layer, so
							// everything disappears together before removal.
							SharePopupMenu.this.startAnimation(fadeOut);
					}
				});
			}
		};

		// The success layer must be visible before its fade-in starts, or the animation would have
		// nothing to show.
		copySuccessLayer.setVisibility(View.VISIBLE);
		copySuccessLayer.startAnimation(a);
	}

	/**
	 * True from a show call until the overlay is removed, by either the hide path or the copy
	 * path.
	 */
	public boolean isShowing() {
		return this.showing;
	}
}
