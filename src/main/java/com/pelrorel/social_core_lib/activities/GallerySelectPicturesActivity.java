/*
 * Shows the images and videos of one gallery folder in a grid and lets the user toggle them into a
 * path-keyed selection capped at maxSelection. onCreate takes the folder id and name from the
 * intent and restores the selection from saved state, or else parses it from the JSON extra. It
 * then loads the folder's media on a background thread and sets up the adapter and click handling
 * on the UI thread. Clicks keep a selection to either photos or videos, asking before clearing the
 * other kind, and picking a video opens the confirm screen at once. Every exit returns the
 * selection as JSON with RESULT_OK, adding "sendPressed" after a send on the confirm screen.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelrorel.social_core_lib.adapters.GalleryPictureAdapter;
import com.pelrorel.social_core_lib.entities.MediaObject;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class GallerySelectPicturesActivity extends BaseActivity {

	/**
	 * Filled on the loader thread newest first; the click handler indexes it by grid position.
	 */
	private ArrayList<MediaObject> mediaObjects;
	/**
	 * The same map instance is handed to the adapter, so changes here show after
	 * notifyDataSetChanged.
	 */
	private LinkedHashMap<String, MediaObject> selectedMediaObjects;
	private final int confirmRequestCode = 6;
	private GalleryPictureAdapter pictureAdapter;
	private boolean oneOnOneChat = false;
	private boolean forcedOpen = false;
	private TextView nextButton;
	private TextView closeButton;
	private TextView titleView;
	private GridView gridView;
	/**
	 * A new item is added only while size is below this, so 10 is the most; a click on an 11th
	 * shows the send_limit overlay instead.
	 */
	private final int maxSelection = 10;
	private RelativeLayout footer;
	private TextView selectedCountView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_select_pictures);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("isOneOnOneChat")) {
				oneOnOneChat = bundle.getBoolean("isOneOnOneChat");
			}
			if (bundle.containsKey("isForcedOpen")) {
				forcedOpen = bundle.getBoolean("isForcedOpen");
			}
		}

		initOverlayViews();

		gridView = (GridView) findViewById(R.id.gridView);
		footer = (RelativeLayout) findViewById(R.id.footer);
		selectedCountView = (TextView) findViewById(R.id.tvSelectedNum);
		nextButton = (TextView) findViewById(R.id.nextButton);
		closeButton = (TextView) findViewById(R.id.closeButton);
		titleView = (TextView) findViewById(R.id.title);

		final String parentId = getIntent().getExtras().getString("parentId");
		final String name = getIntent().getExtras().getString("name");
		titleView.setText(name);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("selectedMediaObjects")) {
				selectedMediaObjects = new LinkedHashMap<>();
				List<MediaObject> objects = savedInstanceState.getParcelableArrayList("selectedMediaObjects");
				for (MediaObject object : objects) {
					selectedMediaObjects.put(object.getPath(), object);
				}
			}
		}
		else {
			String selectedMediaObjectsStr = getIntent().getStringExtra("selectedMediaObjects");
			Gson gson = new Gson();
			selectedMediaObjects = gson.fromJson(selectedMediaObjectsStr,
					new TypeToken<LinkedHashMap<String, MediaObject>>() {
					}.getType());
		}

		// Shown without animation when starting with a selection; later animations run only on
		// empty to non-empty transitions and back.
		if (selectedMediaObjects.size() > 0) {
			footer.setVisibility(View.VISIBLE);
		}

		// Can also be called from the loader thread at the end of loading, because it posts its
		// work to the label's UI queue.
		updateSelectionCount();

		// load pictures
		new Thread(new Runnable() {
			@Override
			public void run() {
				mediaObjects = new ArrayList<>();

				// A null parentId skips the query and leaves an empty grid.
				if (parentId != null) {
					String[] projection = {MediaStore.Files.FileColumns._ID,
							MediaStore.Files.FileColumns.DATA,
							MediaStore.Files.FileColumns.DATE_ADDED,
							MediaStore.Files.FileColumns.MEDIA_TYPE,
							MediaStore.Files.FileColumns.MIME_TYPE,
							MediaStore.Files.FileColumns.TITLE,
							MediaStore.Files.FileColumns.PARENT};

					// The folder id is bound through the ? argument; the media type constants are
					// inlined into the selection.
					Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"),
							projection,
							MediaStore.Files.FileColumns.PARENT + "=?  AND ("
									+ MediaStore.Files.FileColumns.MEDIA_TYPE + "="
									+ MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
									+ " OR "
									+ MediaStore.Files.FileColumns.MEDIA_TYPE + "="
									+ MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
									+ ")",
							new String[]{parentId},
							MediaStore.Files.FileColumns.DATE_ADDED + " DESC");

					for (int i = 0; i < cursor.getCount(); i++) {
						cursor.moveToPosition(i);
						MediaObject mediaObject = new MediaObject();
						// Only path and media type are kept; the path is the selection key.
						mediaObject.setPath(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
						mediaObject.setMediaType(cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE)));

						mediaObjects.add(mediaObject);
					}
					cursor.close();
				}
				updateSelectionCount();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pictureAdapter = new GalleryPictureAdapter(GallerySelectPicturesActivity.this,
								mediaObjects,
								selectedMediaObjects,
								oneOnOneChat,
								forcedOpen);
						gridView.setAdapter(pictureAdapter);
						gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> adapterView,
													View view,
													int position,
													long id) {
								final MediaObject mediaObject = mediaObjects.get(position);
								// Items whose load failed ignore clicks entirely.
								if (mediaObject.isLoadFailed()) {
									return;
								}
								// An already selected item is always deselected, whatever its
								// kind.
								if (selectedMediaObjects.containsKey(mediaObject.getPath())) {
									toggleSelection(mediaObject);
								} else if (mediaObject.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
									// In a one-on-one chat that was not force-opened, a FREE
									// status blocks videos with a popup instead of selecting.
									if (oneOnOneChat && !forcedOpen && GlobalData.getInstance().getMySelf().getDekadomStatus() ==
                                                                       WPRFetisher.DekadomStatus.FREE) {
										showDekadomPopup(9);
									}
									else if (hasPhotoSelected()) {
										showTextOverlay(AppUtils.translate(GallerySelectPicturesActivity.this, "photos_will_be_removed"),
												AppUtils.translate(GallerySelectPicturesActivity.this, "cancel17"),
												AppUtils.translate(GallerySelectPicturesActivity.this, "ok61"),
												true,
												new View.OnClickListener() {
													@Override
													public void onClick(View view2) {
														hideOverlay(true);
														if (view2.getId() == R.id.info_overlay_second_button) {
															selectedMediaObjects.clear();
															toggleSelection(mediaObject);
														}
													}
												});
									} else {
										// Clearing first means a click can leave at most one video
										// selected: picking a second video replaces the first.
										selectedMediaObjects.clear();
										toggleSelection(mediaObject);
									}
								} else if (mediaObject.getMediaType() != MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
										   && hasVideoSelected()) {
									showTextOverlay(AppUtils.translate(GallerySelectPicturesActivity.this, "videos_will_be_removed"),
											AppUtils.translate(GallerySelectPicturesActivity.this, "cancel17"),
											AppUtils.translate(GallerySelectPicturesActivity.this, "ok61"),
											true,
											new View.OnClickListener() {

												@Override
												public void onClick(View view2) {
													hideOverlay(true);

													if (view2.getId() == R.id.info_overlay_second_button) {
														selectedMediaObjects.clear();
														toggleSelection(mediaObject);
													}
												}
											});
								} else {
									// Reached for an unselected photo when no video is selected.
									toggleSelection(mediaObject);
								}
							}
						});
					}
				});
			}
		}).start();

		AppUtils.enableTouchFade(closeButton);

		// set close button
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Close still returns the current selection with RESULT_OK, so the album screen
				// keeps the changes.
				finishWithResult(false);
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				openConfirmScreen();
			}
		});
	}

	/**
	 * Sends the selection as JSON under "mediaObjects"; the confirm screen answers with
	 * "selectedMediaObjects".
	 */
	private void openConfirmScreen() {
		Intent intent = new Intent(GallerySelectPicturesActivity.this, GalleryConfirmPicturesActivity.class);
		intent.putExtra("mediaObjects", new Gson().toJson(selectedMediaObjects));
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("titleName")) {
			intent.putExtra("titleName", getIntent().getExtras().getString("titleName"));
		}
		startActivityForResult(intent, confirmRequestCode);
	}

	private void toggleSelection(MediaObject mediaObject) {
		// Emptiness is captured before the change to detect transitions. For example, adding to an
		// empty map slides the footer in, and removing the last item slides it out.
		boolean isEmpty = selectedMediaObjects.isEmpty();
		if (selectedMediaObjects.containsKey(mediaObject.getPath())) {
			selectedMediaObjects.remove(mediaObject.getPath());
		} else {
			// For FREE status in a one-on-one chat that was not force-opened, the map is cleared
			// before adding, so only one item is ever held.
			if (oneOnOneChat && !forcedOpen && GlobalData.getInstance().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE) {
				selectedMediaObjects.clear();
			}
			// At the limit nothing is added, and the size does not change, so no footer animation
			// runs.
			if (selectedMediaObjects.size() < maxSelection) {
				selectedMediaObjects.put(mediaObject.getPath(), mediaObject);
			} else {
				showTextOverlay(AppUtils.translate(GallerySelectPicturesActivity.this, "send_limit"),
						AppUtils.translate(GallerySelectPicturesActivity.this, "ok52"),
						null,
						true,
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								hideOverlay(true);
							}
						});
			}
		}
		if (isEmpty && selectedMediaObjects.size() > 0) {
			slideFooterIn();
		} else if (!isEmpty && selectedMediaObjects.size() == 0) {
			slideFooterOut();
		}
		pictureAdapter.notifyDataSetChanged();
		updateSelectionCount();

		// Picking a video jumps straight to confirmation; deselecting a video leaves the map
		// empty, so nothing opens.
		if (mediaObject.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO && !selectedMediaObjects.isEmpty()) {
			openConfirmScreen();
		}
	}

	/**
	 * Uses the same labels as the album screen; footer visibility is left to the slide animations
	 * and to callers.
	 */
	private void updateSelectionCount() {
		selectedCountView.post(new Runnable() {

			@Override
			public void run() {
				if (selectedMediaObjects.size() == 1) {
					selectedCountView.setText(selectedMediaObjects.size() + " "
							+ (hasVideoSelected() ? AppUtils.translate(GallerySelectPicturesActivity.this, "video_selected")
												 : AppUtils.translate(GallerySelectPicturesActivity.this, "photo_selected")));
				} else {
					selectedCountView.setText(selectedMediaObjects.size() + " "
							+ AppUtils.translate(GallerySelectPicturesActivity.this, "photos_selected"));
				}

				if (selectedMediaObjects.size() > 0) {
					AppUtils.setAlphaCompat(nextButton, 1.0f);
					nextButton.setEnabled(true);
				} else {
					AppUtils.setAlphaCompat(nextButton, 0.5f);
					nextButton.setEnabled(false);
				}
			}
		});
	}

	private void slideFooterIn() {
		// Starts one footer height below its place and moves up over 300 ms; fillAfter keeps the
		// final position.
		TranslateAnimation animation = new TranslateAnimation(0, 0, AppUtils.getViewHeight(footer), 0);
		animation.setFillAfter(true);
		animation.setDuration(300);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				footer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		footer.startAnimation(animation);
	}

	private void slideFooterOut() {
		// The footer becomes GONE only when the animation ends, so it stays visible while sliding
		// down.
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, AppUtils.getViewHeight(footer));
		animation.setFillAfter(true);
		animation.setDuration(300);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				footer.setVisibility(View.GONE);
			}
		});
		footer.startAnimation(animation);
	}

	private boolean hasVideoSelected() {
		boolean isVideo = false;
		for (String key : selectedMediaObjects.keySet()) {
			MediaObject object = selectedMediaObjects.get(key);
			if (object.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
				isVideo = true;
				break;
			}
		}

		return isVideo;
	}

	/**
	 * Any entry whose type is not video counts as a photo.
	 */
	private boolean hasPhotoSelected() {
		boolean hasPhoto = false;
		for (String key : selectedMediaObjects.keySet()) {
			MediaObject object = selectedMediaObjects.get(key);
			if (object.getMediaType() != MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
				hasPhoto = true;
				break;
			}
		}

		return hasPhoto;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == confirmRequestCode && resultCode == RESULT_OK) {
			String selectedJson = data.getStringExtra("selectedMediaObjects");
			Gson gson = new Gson();
			LinkedHashMap<String, MediaObject> objects = gson.fromJson(selectedJson,
					new TypeToken<LinkedHashMap<String, MediaObject>>() {
					}.getType());
			// Iterates a clone because removing from the map while iterating its own key set would
			// throw ConcurrentModificationException. Items dropped on the confirm screen are
			// removed, and the rest keep their objects but take the returned caption.
			for (String key : ((LinkedHashMap<String, MediaObject>) selectedMediaObjects.clone()).keySet()) {
				if (!objects.containsKey(key)) {
					selectedMediaObjects.remove(key);
				} else {
					selectedMediaObjects.get(key).setCaption(objects.get(key).getCaption());
				}
			}
			// A send finishes this screen with the flag, and the album screen then finishes in
			// turn.
			if (data != null && data.getExtras() != null && data.getExtras().containsKey("sendPressed")) {
				finishWithResult(true);
			}
			else {
				updateSelectionCount();
				// No slide animation here; the footer is hidden directly when confirmation emptied
				// the selection.
				if (selectedMediaObjects.size() == 0) {
					footer.setVisibility(View.GONE);
				}
				if (pictureAdapter != null) {
					pictureAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		finishWithResult(false);
	}

	/**
	 * The result is RESULT_OK even on back or close, so the parent always replaces its selection
	 * with this one.
	 */
	private void finishWithResult(boolean sendPressed) {
		Intent intent = new Intent();
		intent.putExtra("selectedMediaObjects", new Gson().toJson(selectedMediaObjects));
		if (sendPressed) {
			intent.putExtra("sendPressed", true);
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList("selectedMediaObjects", new ArrayList<>(selectedMediaObjects.values()));
		super.onSaveInstanceState(outState);
	}

}
