/*
 * Lets the user browse device gallery folders that hold images or videos, and keeps a running
 * media selection across the picking screens. onCreate reads two flags from the launching intent
 * and restores the selection from saved state. It then queries MediaStore on a background thread,
 * grouped by parent folder, and gives the resulting albums to the list on the UI thread. Tapping
 * an album starts the picture screen with the selection encoded as JSON. Results from that screen
 * or the confirm screen replace the selection, and then either finish with it when "sendPressed"
 * is present or refresh the footer.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelrorel.social_core_lib.adapters.AlbumListAdapter;
import com.pelrorel.social_core_lib.entities.Album;
import com.pelrorel.social_core_lib.entities.MediaObject;
import com.pelrorel.social_core_lib.utils.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class GallerySelectAlbumActivity extends BaseActivity {

	private ListView albumList;
	/**
	 * Assigned on the loader thread; the list gets its adapter and click listener only after the
	 * loop finishes, so clicks index into the complete list.
	 */
	private ArrayList<Album> albums;
	/**
	 * Keyed by file path, so one file can be selected only once; LinkedHashMap keeps selection
	 * order through the JSON round trips and the save/restore of its values.
	 */
	private LinkedHashMap<String, MediaObject> selectedMediaObjects = new LinkedHashMap<String, MediaObject>();
	/**
	 * Both request codes get the same handling in onActivityResult; they only tell which child
	 * screen answered.
	 */
	private final int pictureRequestCode = 5;
	private final int confirmRequestCode = 6;
	/**
	 * These two flags are never used here except to forward them to the picture screen.
	 */
	private boolean oneOnOneChat = false;
	private boolean forcedOpen = false;

	private TextView closeButton;
	private TextView nextButton;
	private RelativeLayout footer;
	private TextView selectedCountView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_select_album);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("isOneOnOneChat")) {
				oneOnOneChat = bundle.getBoolean("isOneOnOneChat");
			}
			if (bundle.containsKey("isForcedOpen")) {
				forcedOpen = bundle.getBoolean("isForcedOpen");
			}
		}

		albumList = (ListView) findViewById(R.id.listView);
		closeButton = (TextView) findViewById(R.id.closeButton);
		footer = (RelativeLayout) findViewById(R.id.footer);
		selectedCountView = (TextView) findViewById(R.id.tvSelectedNum);
		nextButton = (TextView) findViewById(R.id.nextButton);

		// Needs the view lookups above, since it touches the count label, the Next button and the
		// footer.
		updateSelectionFooter();

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("selectedMediaObjects")) {
				// Only the values were saved, so the keys are rebuilt from each object's path.
				selectedMediaObjects = new LinkedHashMap<>();
				List<MediaObject> objects = savedInstanceState.getParcelableArrayList("selectedMediaObjects");
				for (MediaObject object : objects) {
					selectedMediaObjects.put(object.getPath(), object);
				}
			}
		}
		else {
			// Tracked only on first creation, so a configuration change does not count the screen
			// again.
			AppUtils.trackScreen(this, "Chat media phone gallery");
		}

		// load albums
		new Thread(new Runnable() {
			@Override
			public void run() {
				// COUNT (*) is evaluated per parent-folder group, which gives each album's item
				// count; DATA of the group's row becomes the cover.
				String[] projection = { "DISTINCT " + MediaStore.Files.FileColumns._ID,
										MediaStore.Files.FileColumns.DATA,
										MediaStore.Files.FileColumns.DATE_ADDED,
										MediaStore.Files.FileColumns.MEDIA_TYPE,
										MediaStore.Files.FileColumns.MIME_TYPE,
										MediaStore.Files.FileColumns.TITLE,
										MediaStore.Files.FileColumns.PARENT,
										"COUNT (*)"};

				// the unbalanced parentheses let the selection carry a GROUP BY on the parent folder
				Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"),
						projection,
						MediaStore.Files.FileColumns.MEDIA_TYPE + "="
								+ MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
								+ " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "="
								+ MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
								+ ") GROUP BY (" + MediaStore.Files.FileColumns.PARENT,
						null,
						MediaStore.Files.FileColumns.DATE_ADDED + " DESC");

				// Rows come back newest first by DATE_ADDED, so albums are listed in that order.
				albums = new ArrayList<>();
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					Album album = new Album();
					album.setCoverUrl(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
					// The column is looked up by the same literal text used in the projection,
					// then read as a string and parsed to int.
					album.setPhotoCount(Integer.parseInt(cursor.getString(cursor.getColumnIndex("COUNT (*)"))));
					album.setId(String.valueOf(cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT))));
					// Folders whose cover path has no bucket name in either the images or the
					// video table return null and are left out of the list.
					String albumName = getImageAlbumName(album.getCoverUrl());
					if (albumName != null) {
						album.setTitle(albumName);
						albums.add(album);
					}
				}
				cursor.close();

				// Adapter, click listener and hiding of the progress bar all happen on the UI
				// thread, after loading is done.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlbumListAdapter listAdapter = new AlbumListAdapter(GallerySelectAlbumActivity.this, albums);
						albumList.setAdapter(listAdapter);
						albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
								Album album = albums.get(position);
								Intent intent = new Intent(GallerySelectAlbumActivity.this, GallerySelectPicturesActivity.class);
								intent.putExtra("parentId", String.valueOf(album.getId()));
								intent.putExtra("name", album.getTitle());
								// The picture screen parses this JSON back into a path-keyed
								// LinkedHashMap with a TypeToken.
								intent.putExtra("selectedMediaObjects", new Gson().toJson(selectedMediaObjects));
								// titleName is passed on only when the launcher supplied it.
								if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("titleName")) {
									intent.putExtra("titleName", getIntent().getExtras().getString("titleName"));
								}
								intent.putExtra("isOneOnOneChat", oneOnOneChat);
								intent.putExtra("isForcedOpen", forcedOpen);
	        			    	startActivityForResult(intent, pictureRequestCode);
							}
						});
						findViewById(R.id.pBar).setVisibility(View.GONE);
					}
				});
			}
		}).start();

		AppUtils.enableTouchFade(closeButton);

		// set close button
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// No result is set, so the caller receives Android's default canceled result.
				finish();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Next opens the confirm screen directly with the whole selection, which may span
				// several albums.
				Intent intent = new Intent(GallerySelectAlbumActivity.this, GalleryConfirmPicturesActivity.class);
				intent.putExtra("mediaObjects", new Gson().toJson(selectedMediaObjects));
				if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("titleName")) {
					intent.putExtra("titleName", getIntent().getExtras().getString("titleName"));
				}
				startActivityForResult(intent, confirmRequestCode);
			}
		});
	}

	/**
	 * Finds the bucket display name by exact path match in the images table; when no row matches,
	 * it falls back to the video lookup.
	 */
	private String getImageAlbumName(String imagePath) {
		String albumName = null;
		String[] projection = {
				MediaStore.Images.ImageColumns.BUCKET_ID,
				MediaStore.Images.ImageColumns.DATA,
				MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };

		String selection = MediaStore.Images.ImageColumns.DATA + "=?";
		String[] selectionArgs = new String[] { imagePath };

		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection,
				selection,
				selectionArgs,
				null);

		if (1 > cursor.getCount()) {
			cursor.close();
			return getVideoAlbumName(imagePath);
		}
		cursor.moveToPosition(0);
		albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
		cursor.close();

		return albumName;
	}

	/**
	 * Same lookup against the video table; null here makes the album loader skip that folder.
	 */
	private String getVideoAlbumName(String videoPath) {
		String albumName = null;
		String[] projection = {
				MediaStore.Video.VideoColumns.BUCKET_ID,
				MediaStore.Video.VideoColumns.DATA,
				MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME};

		String selection = MediaStore.Images.ImageColumns.DATA + "=?";
		String[] selectionArgs = new String[] { videoPath };

		Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				projection,
				selection,
				selectionArgs,
				null);

		if (1 > cursor.getCount()) {
			cursor.close();
			return null;
		}
		cursor.moveToPosition(0);
		albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME));
		cursor.close();

		return albumName;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child screen always returns the full selection, so the map is replaced wholesale
		// rather than merged.
		if (((requestCode == pictureRequestCode)
          || (requestCode == confirmRequestCode))
          && (resultCode == RESULT_OK)) {
			String selectedJson = data.getStringExtra("selectedMediaObjects");
			Gson gson = new Gson();
			selectedMediaObjects = gson.fromJson(selectedJson,
					new TypeToken<LinkedHashMap<String, MediaObject>>() {
				}.getType());
			// "sendPressed" is passed upward with the selection and this screen finishes too, so a
			// send closes the whole picking flow.
			if (data != null && data.getExtras() != null && data.getExtras().containsKey("sendPressed")) {
				Intent intent = new Intent();
				intent.putExtra("selectedMediaObjects", gson.toJson(selectedMediaObjects));
				intent.putExtra("sendPressed", true);
				setResult(RESULT_OK, intent);
				finish();
			}
			else {
				updateSelectionFooter();
			}
		}
	}

	/**
	 * Stops at the first entry whose media type is video; used only to choose the singular label.
	 */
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
	 * With exactly one item, the label says video or photo by its type; any other count, 0
	 * included, uses the plural key. For example, 3 items gives "3 " plus the photos_selected
	 * text. Next is enabled and the footer shown only while the map is non-empty.
	 */
	private void updateSelectionFooter() {
		if (selectedMediaObjects.size() == 1) {
			selectedCountView.setText(selectedMediaObjects.size() + " " + (hasVideoSelected()
					? AppUtils.translate(GallerySelectAlbumActivity.this, "video_selected")
					: AppUtils.translate(GallerySelectAlbumActivity.this, "photo_selected")));
		} else {
			selectedCountView.setText(selectedMediaObjects.size() + " "
					+ AppUtils.translate(GallerySelectAlbumActivity.this, "photos_selected"));
		}

		if (selectedMediaObjects.size() > 0) {
			AppUtils.setAlphaCompat(nextButton, 1.0f);
			nextButton.setEnabled(true);
			footer.setVisibility(View.VISIBLE);
		} else {
			AppUtils.setAlphaCompat(nextButton, 0.5f);
			nextButton.setEnabled(false);
			footer.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves only the values; onCreate rebuilds the path keys.
		outState.putParcelableArrayList("selectedMediaObjects", new ArrayList<>(selectedMediaObjects.values()));
		super.onSaveInstanceState(outState);
	}

}
