/*
 * Lets the user place a picked photo under a crop mask and return it with a theme, a description
 * and a competition flag. onCreate reads the extras, loads and rotates the bitmap, and requests
 * the upload categories. After the first layout, setupCropArea finds the mask's transparent window
 * and fits the image to it. Drags and pinches change focusX, focusY and imageScale; onTouch
 * rebuilds the image matrix from them and, on release, animates the image back so it covers the
 * window. Done checks the upload quotas, then saveCroppedImage maps the window onto bitmap pixels
 * on a background thread, writes the files and sets the result.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almeros.android.multitouch.gesturedetectors.MoveGestureDetector;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.AppConfig;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.entities.Competition;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.FileUploadCategory;
import com.pelrorel.social_core_lib.entities.ImageCropObject;
import com.pelrorel.social_core_lib.fragments.CategoryChooseFragment;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.KeyboardVisibilityHandler;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class ImageUploadActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

	private ImageView uploadedImageView;
	private ImageView editMaskView;
	private RelativeLayout backClickWrapper;
	private TextView doneButton;
	private TextView profileImageText;
	private RelativeLayout imagesWrapper;
	private RelativeLayout chooseThemeWrapper;
	private TextView themeTextView;
	private EditText descriptionEditText;
	private TextView charsCounter;
	private RelativeLayout competitionWrapper;
	private CheckBox competitionSwitch;
	private TextView chooseThemeText;
	private TextView keyboardDoneText;

	/**
	 * Rebuilt from imageScale, focusX and focusY whenever the image is drawn: it scales about the
	 * origin, then translates so the scaled image's center lands on the focus point.
	 */
	private Matrix imageMatrix;

	private MoveGestureDetector moveGestureDetector;
	private ScaleGestureDetector scaleGestureDetector;

	private Uri imageUri;
	private String fullImagePath;
	private String cropImagePath;

	FileUploadCategory selectedCategory;
	private boolean isProfileImage = false;
	private boolean isEditMode = false;

	private int maxDescriptionLength = 120;

	/**
	 * Screen pixels per bitmap pixel of the displayed image. Pinch gestures multiply it, and the
	 * release snap raises it until the image covers the crop box.
	 */
	private float imageScale = 1;
	/**
	 * Center of the scaled image in the image view's coordinates. Drags add to it, and
	 * setupCropArea and the release snap move it so the image edges stay outside the crop box.
	 */
	private float focusX = 0;
	private float focusY = 0;

	/**
	 * True while the release snap animation runs. onTouch ignores every event meanwhile, so the
	 * scale and focus it set are not overwritten mid-animation.
	 */
	boolean isAnimating = false;
	/**
	 * Intrinsic size of the displayed bitmap, read from the image view's drawable, not the size of
	 * the source file.
	 */
	private int imageWidth;
	private int imageHeight;
	/**
	 * Edges of the mask's transparent window, in the same coordinates as focusX and focusY, each
	 * one pixel outside the window. They stay 0 until computeCropBounds runs after the first
	 * layout.
	 */
	private int cropTop = 0;
	private int cropLeft = 0;
	private int cropRight = 0;
	private int cropBottom = 0;

	/**
	 * MODE_PROFILE selects the edit_mask drawable and MODE_SQUARE the square one. MODE_DEFAULT is
	 * only the start value of currentMaskMode, so the first loadEditMask call always builds a
	 * mask.
	 */
	private final int MODE_DEFAULT = 0;
	private final int MODE_PROFILE = 1;
	private final int MODE_SQUARE = 2;
	private int currentMaskMode = MODE_DEFAULT;

	/**
	 * Full decoded image from fullImagePath, set only when no imageUri is passed. In edit mode,
	 * saveCroppedImage maps the crop box onto it.
	 */
	Bitmap originalBitmap = null;
	private boolean isPrivate = false;
	private Event event = null;
	private Competition competition = null;
	/**
	 * Set while saveCroppedImage runs. onClick and onBackPressed do nothing while it is true, and
	 * it is cleared on the UI thread when writing ends or fails.
	 */
	private boolean isUploading = false;
	/**
	 * Categories from the last loadUploadCategories answer, handed to the chooser fragment; null
	 * until that answer arrives.
	 */
	ArrayList<FileUploadCategory> fileUploadCategories;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Turns off the window transition. The back button and onBackPressed do the same when
		// leaving.
		overridePendingTransition(0, 0);
		setContentView(R.layout.activity_image_uploader);

		try {
			imageMatrix = new Matrix();

			// Starts the image centered on the screen. setupCropArea keeps this focusX but
			// replaces focusY.
			focusX = AppUtils.getScreenSize(this).x / 2;
			focusY = AppUtils.getScreenSize(this).y / 2;
			uploadedImageView = (ImageView) findViewById(R.id.uploadedImage);
			uploadedImageView.setOnTouchListener(this);
			// saveCroppedImage writes the crop to cropImagePath and, outside edit mode, the
			// displayed bitmap to fullImagePath.
			cropImagePath = getExternalFilesDir(null).getAbsolutePath() + "//cropImage.bmp";
			fullImagePath = getExternalFilesDir(null).getAbsolutePath() + "//fullImage.bmp";
			chooseThemeWrapper = (RelativeLayout) findViewById(R.id.chooseThemeWrapper);
			descriptionEditText = (EditText) findViewById(R.id.writeSomething);
			imagesWrapper = (RelativeLayout) findViewById(R.id.imagesWrapper);
			competitionWrapper = (RelativeLayout) findViewById(R.id.competitionWrapper);
			competitionSwitch = (CheckBox) findViewById(R.id.competitionSwitch);
			chooseThemeText = (TextView) findViewById(R.id.chooseTheme);
			themeTextView = (TextView) findViewById(R.id.themeTextView);
			// Found here, since the categories' answer may come before the first layout and greys it out.
			doneButton = (TextView) findViewById(R.id.doneButton);

			keyboardDoneText = (TextView) findViewById(R.id.keyboardDone);
			keyboardDoneText.setText(AppUtils.translate(ImageUploadActivity.this, "done_big3"));

			initOverlayViews();

			if (getIntent().getExtras() != null) {
				Bundle bundle = getIntent().getExtras();
				if (bundle.containsKey("fullImagePath")) {
					fullImagePath = (String) bundle.get("fullImagePath");
					// A caller-supplied full image gets a crop file with a random UUID name, so
					// each such edit writes a new crop file instead of cropImage.bmp.
					cropImagePath = getExternalFilesDir(null).getAbsolutePath() + "//" + UUID.randomUUID().toString() + ".bmp";
				}
				if (bundle.containsKey("selectedCategory")) {
					selectedCategory = bundle.getParcelable("selectedCategory");
				}
				if (bundle.containsKey("isPrivate")) {
					isPrivate = bundle.getBoolean("isPrivate");
				}
				// A competition taken from the event comes first; an explicit competition extra,
				// read next, replaces it.
				if (bundle.containsKey("event")) {
					event = bundle.getParcelable("event");
					if (event.getCompetition() != null) {
						competition = event.getCompetition();
					}
				}
				if (bundle.containsKey("competition")) {
					competition = bundle.getParcelable("competition");
				}
				// The competition toggle is shown only for a competition with status 2, and it
				// starts checked only when the caller passes fromCompetitionPage.
				if (competition != null && competition.getStatus() == 2) {
					competitionWrapper.setVisibility(View.VISIBLE);
					if (bundle.containsKey("fromCompetitionPage")) {
						competitionSwitch.setChecked(true);
					}
				}

				if (bundle.containsKey("description")) {
					descriptionEditText.setText(bundle.getString("description"));
				}

				// The image area is anchored above the description box and the chooser hidden,
				// though computeCropBounds later sets the chooser's visibility again by mask mode.
				if (bundle.containsKey("signupWrapper")) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imagesWrapper.getLayoutParams();
					params.addRule(RelativeLayout.ABOVE, R.id.writeSomethingWrapper);
					chooseThemeWrapper.setVisibility(View.GONE);
				}
				// Editing a public image shows the theme dimmed with a red notice.
				// loadUploadCategories also attaches no click listener to the chooser in this
				// case.
				if (bundle.containsKey("edit")) {
					if (!isPrivate) {
						chooseThemeText.setText(AppUtils.translate(ImageUploadActivity.this, "cant_change_theme"));
						chooseThemeText.setTextColor(ContextCompat.getColor(this, R.color.real_red));
						chooseThemeText.setTextSize(13);
						AppUtils.setAlphaCompat(findViewById(R.id.arrow), 0.5f);
						AppUtils.setAlphaCompat(themeTextView, 0.5f);
					}
				}

				// A private image shows a fixed label without the arrow. No categories are
				// requested for it, so no theme can be chosen.
				if (isPrivate) {
					chooseThemeText.setText(AppUtils.translate(ImageUploadActivity.this, "a_private_photo"));
					chooseThemeText.setTextColor(ContextCompat.getColor(this, R.color.upload_image_private));
					AppUtils.applyTypeface(ImageUploadActivity.this, chooseThemeText, R.font.lato_bold);
					findViewById(R.id.arrow).setVisibility(View.GONE);
				}

				if (bundle.containsKey("isProfileImage")) {
					isProfileImage = bundle.getBoolean("isProfileImage");
				}
				// Two sources exist. An imageUri is decoded at screen width and its rotation is
				// corrected; without one, the bitmap comes from fullImagePath.
				imageUri = (Uri) bundle.get("imageUri");
				Bitmap bm = null;
				String imagePath;
				if (imageUri != null) {
					imagePath = imageUri.getPath();
					if (imagePath != null) {
						ExifInterface exifReader = null;
						int orientation = 0;
						try {
							bm = new ScaledBitmap(imageUri, this, AppUtils.getScreenSize(ImageUploadActivity.this).x).getBitmap();
							// ExifInterface reads the Uri's path as a file path. Because 0 is
							// passed as the default, 0 here means no orientation tag was found.
							exifReader = new ExifInterface(imagePath);
							orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
							if (orientation != 0) {
								bm = ImageUtils.rotateByExifOrientation(bm, orientation);
							} else {
								// No EXIF orientation, fall back to the media store column
								String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
								Cursor cur = getContentResolver().query(imageUri, orientationColumn, null, null, null);
								// -1 marks that the media store returned no row. Neither -1 nor 0
								// causes a rotation; any other value, in degrees as that column
								// holds, goes to rotateBitmap.
								orientation = -1;
								if (cur != null && cur.moveToFirst()) {
									orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
								}
								if (cur != null) {
									cur.close();
								}
								if (orientation != -1 && orientation != 0){
									bm = ImageUtils.rotateBitmap(bm, orientation);
								}
							}
						} catch (IOException | NullPointerException e) {
							if (isDebugLogging()) e.printStackTrace();
							// An unreadable image leaves no bitmap; a failed EXIF read alone is only logged.
							if (e instanceof NullPointerException || bm == null) {
								// The overlay cannot be dismissed, and its OK button closes the
								// screen. Returning here also skips the layout listener, so no
								// crop area is ever set up.
								showTextOverlay(AppUtils.translate(ImageUploadActivity.this, "image_corrupted"), AppUtils.translate(ImageUploadActivity.this, "ok"), null, true, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										finish();
									}
								});
								setOverlayDismissable(false);
								return;
							}
						}
					}
				} else {
					// The full-size bitmap is kept for edit mode, while the view shows a copy
					// scaled to screen width.
					originalBitmap = ImageUtils.decodeFile(fullImagePath);
					bm = new ScaledBitmap(originalBitmap, AppUtils.getScreenSize(this).x).getBitmap();
					// Edit mode is set only on this path, so an edit that arrives with an imageUri
					// is saved like a new image.
					if (getIntent().getExtras().containsKey("edit")) {
						isEditMode = true;
					}
				}
				uploadedImageView.setImageBitmap(bm);
			}

			descriptionEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Refreshes the counter after every change as length/limit, for example
					// 37/120.
					charsCounter.setText((descriptionEditText.getText().toString().length()) + "/" + maxDescriptionLength);
				}
			});

			// Profile and private uploads take no theme, so the list is fetched only for other
			// uploads. Its answer arrives asynchronously and may come before or after the first
			// layout.
			if (!isProfileImage && !isPrivate) {
				loadUploadCategories();
			}

			charsCounter = (TextView) findViewById(R.id.charsCounter);
			// Sets the initial count, which covers a description prefilled from the extras.
			charsCounter.setText((descriptionEditText.getText().toString().length()) + "/" + maxDescriptionLength);

			rootView = (RelativeLayout)findViewById(R.id.root_view);
			rootView.requestLayout();
			// Crop setup needs measured views and the mask view's height, so it waits for the
			// first global layout. The listener removes itself so setup runs once.
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					AppUtils.removeGlobalLayoutListener(rootView, this);
					setupCropArea();
				}
			});

			setupKeyboardDoneButton();

			competitionWrapper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					competitionSwitch.setChecked(!competitionSwitch.isChecked());
				}
			});
		} catch (Exception e) {
			// Any failure during setup is only printed when debug logging is on; the screen stays
			// open in whatever state was reached.
			if (isDebugLogging()) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the starting view. The image is scaled to screen width and centered on the crop box's
	 * vertical middle; if its height would then be shorter than the box, it is scaled to the box
	 * height with its top on cropTop. Example: a 1080x720 bitmap on a 1080-wide screen with box
	 * rows 300 to 1300 gets scale 1000/720, about 1.39, and focusY 300+500=800. It also creates
	 * the gesture detectors onTouch needs and wires the buttons.
	 */
	private void setupCropArea() {
		try {
			Drawable uploadedImageDrawable = uploadedImageView.getDrawable();
			imageHeight = uploadedImageDrawable.getIntrinsicHeight();
			imageWidth = uploadedImageDrawable.getIntrinsicWidth();
			imageScale = (float) AppUtils.getScreenSize(this).x / imageWidth;
			// Must run before focusY is set, because it fills cropTop and cropBottom.
			computeCropBounds();
			focusY = (cropTop + cropBottom) / 2;
			if (imageHeight * imageScale < cropBottom - cropTop) {
				imageScale = (float) (cropBottom - cropTop) / imageHeight;
				focusY = cropTop + (imageHeight * imageScale) / 2;
			}

			float halfWidth = (imageWidth * imageScale) / 2;
			float halfHeight = (imageHeight * imageScale) / 2;

			// Applied to the identity matrix from onCreate. Scaling comes before translation, so
			// the offset is in screen pixels and puts the image's center on the focus point.
			imageMatrix.postScale(imageScale, imageScale);
			imageMatrix.postTranslate(focusX - halfWidth, focusY - halfHeight);

			uploadedImageView.setImageMatrix(imageMatrix);

			// The detectors are created only here, so onTouch depends on the first layout having
			// run.
			scaleGestureDetector = new ScaleGestureDetector(getApplicationContext(), new ScaleListener());
			moveGestureDetector = new MoveGestureDetector(getApplicationContext(), new MoveListener());

			backClickWrapper = (RelativeLayout) findViewById(R.id.backClickWrap);
			doneButton = (TextView) findViewById(R.id.doneButton);
			profileImageText = (TextView) findViewById(R.id.profileImageText);
			backClickWrapper.setOnClickListener(this);
			doneButton.setOnClickListener(this);
			applyProfileTextFont();


			setProfileImageText();

			enableButtonsTouchFade();
		} catch (Exception e) {
			if (isDebugLogging()) {
				e.printStackTrace();
			}
		}
	}

	private void setProfileImageText() {
		profileImageText.setText(AppUtils.translate(this, "crop your profile image"));
	}

	/**
	 * Builds the overlay mask for the given mode, shows it in editMaskView and returns the shown
	 * bitmap, or returns null when the mode equals currentMaskMode. The mask is scaled to screen
	 * width, and a strip as tall as the mask view is cut from its vertical middle: a 2000-pixel
	 * mask in a 1400-pixel view starts at row 300.
	 */
	private Bitmap loadEditMask(int mode) {
		Bitmap resizedBitmap = null;
		if (currentMaskMode != mode) {
			int resId = R.drawable.edit_mask;
			if (mode == MODE_SQUARE) {
				resId = R.drawable.edit_mask_square;
			}
			imagesWrapper.measure(0, 0);
			Bitmap mask = null;
			try {
				ScaledBitmap scaledBitmap = new ScaledBitmap(getResources(), resId, AppUtils.getScreenSize(ImageUploadActivity.this).x);
				mask = scaledBitmap.getBitmap();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Refreshes the stored image size from the drawable currently shown.
			Drawable uploadedImageDrawable = uploadedImageView.getDrawable();
			imageHeight = uploadedImageDrawable.getIntrinsicHeight();
			imageWidth = uploadedImageDrawable.getIntrinsicWidth();
			resizedBitmap = Bitmap.createBitmap(mask, 0, (mask.getHeight() - AppUtils.getViewHeight(editMaskView)) / 2, AppUtils.getScreenSize(ImageUploadActivity.this).x, AppUtils.getViewHeight(editMaskView));
			editMaskView.setImageBitmap(resizedBitmap);
		}
		return resizedBitmap;
	}

	/**
	 * Chooses the mask mode and the chooser's visibility, then scans the mask for its transparent
	 * window. Profile mode applies only to a profile image with no category or a profile category;
	 * every other case uses the square mask and shows the chooser. Each edge is the first row or
	 * column holding a fully transparent pixel, moved one pixel outward: transparent columns 40 to
	 * 1039 give cropLeft 39 and cropRight 1040. An edge with no transparent pixel keeps its
	 * previous value.
	 */
	private void computeCropBounds() {
		Log.d(getClass().getName(), "started method getCropBoundingRect");
		imagesWrapper.setClipChildren(false);
		editMaskView = (ImageView) findViewById(R.id.editMask);
		chooseThemeWrapper.setVisibility(View.GONE);
		int mode = MODE_SQUARE;
		if (isProfileImage) {
			if (selectedCategory == null || selectedCategory.getType() == FileUploadCategory.UploadType.PROFILE) {
				mode = MODE_PROFILE;
			} else {
				chooseThemeWrapper.setVisibility(View.VISIBLE);
			}
		} else {
			chooseThemeWrapper.setVisibility(View.VISIBLE);
		}
		Bitmap bm = loadEditMask(mode);

		// Looping for searching left of box
		left_loop:
		{
			for (int x = 0; x < bm.getWidth(); x++) {
				for (int y = 0; y < bm.getHeight(); y++) {
					if (Color.alpha(bm.getPixel(x, y)) == 0) {
						cropLeft = x - 1;
						break left_loop;
					}
				}
			}
		}

		// Looping for searching right of box
		right_loop:
		{
			// The right and bottom scans start one pixel in, at width-2 and height-2.
			for (int x = bm.getWidth() - 2; x >= 0; x--) {
				for (int y = 0; y < bm.getHeight(); y++) {
					if (Color.alpha(bm.getPixel(x, y)) == 0) {
						cropRight = x + 1;
						break right_loop;
					}
				}
			}
		}


		// Looping for searching top of box
		top_loop:
		{
			for (int y = 0; y < bm.getHeight(); y++) {
				for (int x = 0; x < bm.getWidth(); x++) {
					if (Color.alpha(bm.getPixel(x, y)) == 0) {
						cropTop = y - 1;
						break top_loop;
					}
				}
			}
		}

		// Looping for searching bottom of box
		bottom_loop:
		{
			for (int y = bm.getHeight() - 2; y >= 0; y--) {
				for (int x = 0; x < bm.getWidth(); x++) {
					if (Color.alpha(bm.getPixel(x, y)) == 0) {
						cropBottom = y + 1;
						break bottom_loop;
					}
				}
			}
		}
	}

	private void applyProfileTextFont() {
		AppUtils.applyTypeface(ImageUploadActivity.this, profileImageText, R.font.lato_regular);
	}
	boolean skipNextTouchUp = false;
	/**
	 * Drives the image from touch input. While a gesture runs, the matrix follows the detectors'
	 * scale and focus. On release, an animation snaps the image back so it covers the crop box,
	 * and the final scale and focus are written into the matrix when the animation ends.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (isAnimating) {
			return false;
		}

		// Both detectors run first. Their listeners change imageScale and the focus, which the
		// code below then reads.
		scaleGestureDetector.onTouchEvent(event);
		moveGestureDetector.onTouchEvent(event);

		// Half sizes at the scale the gestures just set. The translation-only branch reuses them.
		float halfWidth = (imageWidth * imageScale) / 2;
		float halfHeight = (imageHeight * imageScale) / 2;

		ImageView view = (ImageView) v;

		float touchFocusX = focusX;
		float touchFocusY = focusY;

		if (event.getAction() == MotionEvent.ACTION_UP) {

			boolean animationDemands;
			AnimationSet animSet = new AnimationSet(true);

			// Scaling
			if (imageWidth * imageScale < cropRight - cropLeft) {
				// Width fix: a too-narrow image is scaled about the focus to the box width, with
				// its left edge on cropLeft. For example, a 1080-wide bitmap at scale 0.5 is 540
				// wide; with box columns 40 to 1040 it grows by 1000/540, imageScale becomes
				// 1000/1080 and focusX becomes 40+500=540. Top and bottom edges that moved inside
				// the box are then pulled out to it.
				animSet.addAnimation(new ScaleAnimation(1,
						(float) (cropRight - cropLeft) / (imageWidth * imageScale),
						1,
						(float) (cropRight - cropLeft) / (imageWidth * imageScale),
						focusX,
						focusY));
				imageScale = (float) (cropRight - cropLeft) / imageWidth;
				animSet.addAnimation(new TranslateAnimation(0,
						-(focusX - ((imageWidth * imageScale) / 2) - cropLeft), 0,
						0));
				focusX = cropLeft + (imageWidth * imageScale) / 2;
				float distance = focusY - ((imageHeight * imageScale) / 2);
				if  (distance > cropTop) {
					animSet.addAnimation(new TranslateAnimation(0, 0, 0, -(distance - cropTop)));
					focusY = (cropTop + (imageHeight * imageScale) / 2);
					if (isDebugLogging()) Log.d(getClass().getName(), "1 mFocusX = " + focusX + " mFocusY = " + focusY);
				}
				float distance2 = focusY + ((imageHeight * imageScale) / 2);
				if (distance2 < cropBottom) {
					animSet.addAnimation(new TranslateAnimation(0, 0, 0, -(distance2 - cropBottom)));
					focusY = (cropBottom - (imageHeight * imageScale) / 2);
					if (isDebugLogging()) Log.d(getClass().getName(), "2 mFocusX = " + focusX + " mFocusY = " + focusY);
				}
				animationDemands = true;
			} else {
				animationDemands = false;
			}

			// Scaling
			if (imageHeight * imageScale < cropBottom - cropTop) {
				// Height fix, run after the width fix so it sees the new scale. A too-short image
				// is scaled to the box height with its top on cropTop, then a left or right edge
				// inside the box is pulled out to it.
				animSet.addAnimation(new ScaleAnimation(1,
						(float) (cropBottom - cropTop) / (imageHeight * imageScale),
						1,
						(float) (cropBottom - cropTop) / (imageHeight * imageScale),
						focusX,
						focusY));
				imageScale = (float) (cropBottom - cropTop) / imageHeight;
				animSet.addAnimation(new TranslateAnimation(0,
						0, 0,
						-(focusY - ((imageHeight * imageScale) / 2) - cropTop)));
				focusY = cropTop + (imageHeight * imageScale) / 2;
				if (isDebugLogging()) Log.d(getClass().getName(), "3 mFocusX = " + focusX + " mFocusY = " + focusY);

				float distance = focusX - ((imageWidth * imageScale) / 2);
				if (distance > cropLeft) {
					animSet.addAnimation(new TranslateAnimation(0, -(distance - cropLeft), 0, 0));
					focusX = (cropLeft + (imageWidth * imageScale) / 2);
				}
				float distance2 = focusX + ((imageWidth * imageScale) / 2);
				if (distance2 < cropRight) {
					animSet.addAnimation(new TranslateAnimation(0, -(distance2 - cropRight), 0, 0));
					focusX = (cropRight - (imageWidth * imageScale) / 2);
				}
				animationDemands = true;
			}

			// After a scaling fix, focusX and focusY already hold the end position. These copies
			// are what the animation end writes back.
			touchFocusX = focusX;
			touchFocusY = focusY;

			// No width fix was applied. Only translations are needed, and they use halfWidth and
			// halfHeight as computed before any change to the scale.
			if (!animationDemands) {
				float distance = focusX - halfWidth;
				if (distance > cropLeft) {
					animSet.addAnimation(new TranslateAnimation(0, -(distance - cropLeft), 0, 0));
					touchFocusX = cropLeft + halfWidth;
				}
				float distance2 = focusX + halfWidth;
				if (distance2 < cropRight) {
					animSet.addAnimation(new TranslateAnimation(0, -(distance2 - cropRight), 0, 0));
					touchFocusX = cropRight - halfWidth;
				}
				distance = focusY - halfHeight;
				if (distance > cropTop) {
					animSet.addAnimation(new TranslateAnimation(0, 0, 0, -(distance - cropTop)));
					touchFocusY = (cropTop + halfHeight);
				}
				distance2 = focusY + halfHeight;
				if (distance2 < cropBottom) {
					animSet.addAnimation(new TranslateAnimation(0, 0, 0, -(distance2 - cropBottom)));
					touchFocusY = cropBottom - halfHeight;
				}
			}

			// An empty set means the image already covers the box, so nothing animates and the
			// matrix stays as drawn.
			if (animSet.getAnimations().size() != 0) {
				// fillAfter keeps the view at the animated position until onAnimationEnd rebuilds
				// the matrix and clears the animation, so the image does not jump back in between.
				animSet.setFillAfter(true);
				animSet.setDuration(300);
				final float finalTouchFocusX = touchFocusX;
				final float finalTouchFocusY = touchFocusY;
				animSet.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						isAnimating = true;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						isAnimating = false;
						focusX = finalTouchFocusX;
						focusY = finalTouchFocusY;
						// Rebuilds the matrix from the final scale and focus, the same way as
						// during a drag.
						imageMatrix.reset();
						imageMatrix.postScale(imageScale, imageScale);
						imageMatrix.postTranslate(focusX - (imageWidth * imageScale) / 2, focusY - (imageHeight * imageScale) / 2);
						uploadedImageView.setImageMatrix(imageMatrix);
						uploadedImageView.clearAnimation();
						if (isDebugLogging()) Log.d(getClass().getName(), "4 mFocusX = " + focusX + " mFocusY = " + focusY);
						// After an animation, the next non-release event leaves the matrix
						// unchanged.
						skipNextTouchUp = true;
					}
				});
				view.startAnimation(animSet);
			}
		} else {
			if (skipNextTouchUp) {
				skipNextTouchUp = false;
			} else {
				// During a gesture the matrix is rebuilt from scratch on each event, so scale and
				// focus alone define the image position.
				imageMatrix.reset();

				imageMatrix.postScale(imageScale, imageScale);
				imageMatrix.postTranslate(focusX - halfWidth, focusY - halfHeight);

				view.setImageMatrix(imageMatrix);
			}
		}
		// Returning true keeps the event stream, so the detectors also receive later moves and the
		// release.
		return true;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Each pinch step multiplies the scale, which is kept within 0.5 to 20; the release
			// snap raises it if the image no longer covers the box.
			imageScale *= detector.getScaleFactor();
			imageScale = Math.max(0.5f, Math.min(imageScale, 20.0f));
			return true;
		}
	}

	private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
		@Override
		public boolean onMove(MoveGestureDetector detector) {
			PointF delta = detector.getFocusDelta();
			// Shifts the focus by the finger delta in screen pixels; onTouch redraws from it on
			// the same event.
			focusX += delta.x;
			focusY += delta.y;

			if (isDebugLogging()) Log.d(getClass().getName(), "5 mFocusX = " + focusX + " mFocusY = " + focusY);
			return true;
		}
	}
	
	/**
	 * Cuts the crop box out of the displayed bitmap on a background thread, writes the files and
	 * sets the result, then updates the screen on the UI thread.
	 */
	private void saveCroppedImage() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				Bitmap smallImage = ((BitmapDrawable) uploadedImageView.getDrawable()).getBitmap();

				float halfWidth = (imageWidth * imageScale) / 2;
				float halfHeight = (imageHeight * imageScale) / 2;

				// Screen to bitmap mapping. The image's left edge on screen is focusX - halfWidth,
				// and the box offset from that edge is divided by the scale. For example, focusX
				// 540, width 1080, scale 1 and cropLeft 40 give x = 40.
				int cropTop = (int) (-(ImageUploadActivity.this.focusY - halfHeight - ImageUploadActivity.this.cropTop) / imageScale);
				int cropLeft = (int) (-(ImageUploadActivity.this.focusX - halfWidth - ImageUploadActivity.this.cropLeft) / imageScale);
				int cropWidth = (int) ((ImageUploadActivity.this.cropRight - ImageUploadActivity.this.cropLeft) / imageScale);
				int cropHeight = (int) ((ImageUploadActivity.this.cropBottom - ImageUploadActivity.this.cropTop) / imageScale);

				// When the box reaches past the bitmap's bottom or right edge, its height or width
				// is cut to end at that edge. For example, top 700 and height 400 on a 1000-row
				// bitmap give a height of 300.
				if (cropTop + cropHeight >= smallImage.getHeight()) {
					cropHeight = smallImage.getHeight() - cropTop;
				}
				if (cropLeft + cropWidth >= smallImage.getWidth()) {
					cropWidth = smallImage.getWidth() - cropLeft;
				}
				Bitmap croppedImage = Bitmap.createBitmap(smallImage, cropLeft, cropTop, cropWidth, cropHeight);

				ImageCropObject imageCropObject;
				if (isEditMode) {
					// Edit mode maps the crop from the displayed copy onto the full image by the
					// width ratio. For a 3000-wide original shown 1080 wide, the factor is about
					// 2.78, and a left of 40 becomes 111, since each compound assignment truncates
					// back to int.
					Bitmap fullImage = originalBitmap;
					float scaleFactor = (float) fullImage.getWidth() / (float) smallImage.getWidth();
					cropTop *= scaleFactor;
					cropLeft *= scaleFactor;
					cropWidth *= scaleFactor;
					cropHeight *= scaleFactor;
					if (cropTop + cropHeight >= fullImage.getHeight()) {
						cropHeight = fullImage.getHeight() - cropTop;
					}
					if (cropLeft + cropWidth >= fullImage.getWidth()) {
						cropWidth = fullImage.getWidth() - cropLeft;
					}

					// The crop object gets the scale, the offsets and size multiplied by
					// imageScale, and the source bitmap's width and height.
					imageCropObject = new ImageCropObject(imageScale, (int) ((cropLeft) * imageScale), (int) ((cropTop) * imageScale), fullImage.getWidth(),
							fullImage.getHeight(), (int) ((cropWidth) * imageScale), (int) ((cropHeight) * imageScale));
				} else {
					imageCropObject = new ImageCropObject(imageScale, (int) ((cropLeft) * imageScale), (int) ((cropTop) * imageScale), smallImage.getWidth(),
							smallImage.getHeight(), (int) ((cropWidth) * imageScale), (int) ((cropHeight) * imageScale));
				}

				try {
					File croppedImageFile = new File(cropImagePath);
					FileOutputStream croppedImageFileOS = new FileOutputStream(croppedImageFile);
					// Written as PNG, for which the quality value of 100 has no effect.
					croppedImage.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, croppedImageFileOS);
					croppedImageFileOS.close();

					// Outside edit mode, the displayed screen-width bitmap is written as the full
					// image file.
					if (!isEditMode) {
						File fullImageFile = new File(fullImagePath);
						FileOutputStream fullImageFileOS = new FileOutputStream(fullImageFile);
						smallImage.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fullImageFileOS);
						fullImageFileOS.close();
					}

					Intent returnIntent = new Intent();
					returnIntent.putExtra("cropImagePath", cropImagePath);
					returnIntent.putExtra("fullImagePath", fullImagePath);
					returnIntent.putExtra("selectedCategory", selectedCategory);
					returnIntent.putExtra("isPrivate", isPrivate);
					returnIntent.putExtra("description", descriptionEditText.getText().toString().trim());
					returnIntent.putExtra("imageCropObject", imageCropObject);
					returnIntent.putExtra("competitionOn", competitionSwitch.isChecked());
					// The result is set only if the files could be written. On failure the
					// progress is hidden and the screen stays open.
					setResult(Activity.RESULT_OK, returnIntent);
				} catch (IOException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							isUploading = false;
							findViewById(R.id.pBar).setVisibility(View.GONE);
						}
					});
					return;
				}

				// New public uploads get a thank-you overlay with this activity as click listener,
				// and onClick then closes the screen; edits and private uploads close at once.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isUploading = false;
						if (!isEditMode && !isPrivate) {
							findViewById(R.id.pBar).setVisibility(View.GONE);
							setOverlayTextSizes(20, 0, 0);
							showTextOverlay(AppUtils.translate(ImageUploadActivity.this, "image pop up thanks"), AppUtils.translate(ImageUploadActivity.this, "ok27"), null, true, ImageUploadActivity.this);
							setOverlayDismissable(false);
						} else {
							hideOverlay(true);
							finish();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Handles back, done, the overlay close buttons and the theme chooser. Every click is ignored
	 * while a save is running.
	 */
	@Override
	public void onClick(View v) {
		if (isUploading) {
			return;
		}
		int id = v.getId();
		if (id == R.id.backClickWrap) {
			AppUtils.hideKeyboard(backClickWrapper);
			finish();
			overridePendingTransition(0, 0);
		} else if (id == R.id.doneButton) {
			AppUtils.hideKeyboard(doneButton);
			// Quotas are checked only for new uploads with a chosen category. Edits and uploads
			// without a category go straight to saving.
			if (!getIntent().getExtras().containsKey("edit") && selectedCategory != null) {

				int privatesAmount = 0;
				int momentsAmount = 0;
				int eventAmount = 0;
				// For a CATEGORY upload, the user's files with any category other than NONE are
				// counted, with private ones kept apart from the rest.
				for (FileModel fileModel : GlobalData.getInstance().getMySelf().getFiles()) {
					if (selectedCategory.getType() == FileUploadCategory.UploadType.CATEGORY) {
						if (fileModel.getFileCategory() != AppTypes.GroupCategory.NONE) {
							if (fileModel.getFileCategory() != AppTypes.GroupCategory.PRIVATE) {
								momentsAmount++;
							} else {
								privatesAmount++;
							}
						}
					}
					if (selectedCategory.getType() == FileUploadCategory.UploadType.EVENT) {
						if (fileModel.getFileCategory() != AppTypes.GroupCategory.EVENT) {
							eventAmount++;
							momentsAmount++;
						}
					}
				}


				if (selectedCategory.getType() == FileUploadCategory.UploadType.CATEGORY) {
					if (!isPrivate) {
						// A limit is reached when the count equals or exceeds the configured
						// maximum. The overlay shows the limit in place of the placeholder and
						// leaves the screen open.
						int maxCategoryPictures = ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxCategoryPictures);
						if (momentsAmount >= maxCategoryPictures) {
							showTextOverlay(AppUtils.translate(this, "moments_full").replace("<$moments_number$>", String.valueOf(maxCategoryPictures)), AppUtils.translate(this, "ok"), null, true, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									hideOverlay(true);
								}
							});
							return;
						}
					} else {
						int maxPrivatePictures = ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxPrivatePictures);
						if (privatesAmount >= maxPrivatePictures) {
							showTextOverlay(AppUtils.translate(this, "privates_full").replace("<$privates_number$>", String.valueOf(maxPrivatePictures)), AppUtils.translate(this, "ok"), null, true, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									hideOverlay(true);
								}
							});
							return;
						}
					}

				} else if (selectedCategory.getType() == FileUploadCategory.UploadType.EVENT) {
					int maxEvents = ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxEventPictures);
					// Event uploads are limited by the number of the user's files already in this
					// event's category id.
					if (GlobalData.getGlobal().getMySelf().countFilesInEvent(selectedCategory.getCategoryId()) >= maxEvents) {
						showTextOverlay(AppUtils.translate(this, "no_more_photos").replace("<$event_number$>", String.valueOf(maxEvents)), "ok", null, true, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								hideOverlay(true);
							}
						});
						return;
					}
				}
			}
			// Flags the upload and shows progress before the background save starts, so repeated
			// taps are ignored.
			isUploading = true;
			findViewById(R.id.pBar).setVisibility(View.VISIBLE);
			saveCroppedImage();
		} else if (id == R.id.info_overlay_button || id == R.id.xClose) {
			hideOverlay(true);
			finish();
		} else if (id == R.id.chooseThemeWrapper) {
			// The chooser receives the current selection and the loaded list, which is null if the
			// categories have not arrived yet.
			if (!isProfileImage && !isPrivate) {
				CategoryChooseFragment categoryFragment = new CategoryChooseFragment();
				Bundle bundle = new Bundle();
				bundle.putParcelable("selectedCategory", selectedCategory);
				bundle.putParcelableArrayList("fileUploadCategories", fileUploadCategories);
				categoryFragment.setArguments(bundle);
				addFragment(categoryFragment, R.anim.slide_in_from_right);
			}
		}
	}

	/**
	 * Back is handled in this order: nothing happens while saving, then an open overlay is hidden,
	 * then the theme chooser is closed, and only then is the screen left.
	 */
	@Override
	public void onBackPressed() {
		if (isUploading) {
			return;
		} else if (isOverlayShowing()) {
			hideOverlay(true);
		} else {
			FragmentManager fm = getSupportFragmentManager();
			CategoryChooseFragment categoryFragment = (CategoryChooseFragment) fm.findFragmentByTag(CategoryChooseFragment.class.getName());

			if (categoryFragment != null && categoryFragment.getSelectedCategory() == null) {
				// Nothing was chosen, so only the chooser is closed.
				fm.beginTransaction().setCustomAnimations(0, R.anim.slide_out_to_right).remove(categoryFragment).commit();
			} else if (categoryFragment != null) {
				// A choice from the chooser is adopted. The done button is enabled again for a
				// profile category or any id other than "0", undoing the disabling in
				// loadUploadCategories.
				selectedCategory = categoryFragment.getSelectedCategory();

				if (selectedCategory != null
						&& (selectedCategory.getType() == FileUploadCategory.UploadType.PROFILE
						|| !selectedCategory.getCategoryId().equals("0"))) {
					doneButton.setOnClickListener(this);
					doneButton.setEnabled(true);
					doneButton.setAlpha(1);
				}
				themeTextView.setText(selectedCategory.getName());
				if (selectedCategory.getCompetitionId() != null) {
					competitionWrapper.setVisibility(View.VISIBLE);
				} else {
					competitionWrapper.setVisibility(View.GONE);
				}
				// Posted to run after the current visibility changes, so the mask is rebuilt to
				// match the chosen category's type.
				competitionWrapper.post(new Runnable() {
					@Override
					public void run() {
						loadEditMask(selectedCategory.getType() == FileUploadCategory.UploadType.PROFILE ? MODE_PROFILE : MODE_SQUARE);
					}
				});

				FragmentTransaction transaction = fm.beginTransaction();
				transaction.setCustomAnimations(0, R.anim.slide_out_to_right);
				transaction.remove(categoryFragment);
				transaction.commit();
			} else {
				super.onBackPressed();
				overridePendingTransition(0, 0);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the mask view's image when the screen is destroyed.
		ImageUtils.releaseImageView(editMaskView, this);
	}

	private void enableButtonsTouchFade() {
		AppUtils.enableTouchFade(backClickWrapper);
		AppUtils.enableTouchFade(doneButton);
	}
	
	/**
	 * Requests the upload categories for the event. The event competition's id is added only when
	 * the competition toggle is already checked at the time of the call.
	 */
	private void loadUploadCategories() {
		String eventId = event != null ? event.getEventId() : null;
		String competitionId = null;
		if (event != null) {
			if (event.getCompetition() != null) {
				if (competitionSwitch.isChecked()) {
					competitionId = event.getCompetition().getId();
				}
			}
		}
		ApiClient.getInstance().loadUploadCategories(this, eventId, competitionId, new ApiClient.CategoriesCallback() {
			@Override
			public void onResult(ArrayList<FileUploadCategory> categories) {
				fileUploadCategories = categories;
				// Takes the first category matching the competition, either by competition id or
				// by the competition's category number as text, and shows the toggle. Otherwise, a
				// category with the preselected id replaces the preselection. The loop stops at
				// the first match of either kind.
				for (FileUploadCategory categoryModel : categories) {
					if (competition != null
							&& (categoryModel.getCompetitionId() != null && categoryModel.getCompetitionId().equals(competition.getId())
							|| String.valueOf(competition.getCategory()).equals(categoryModel.getCategoryId()))) {
						selectedCategory = categoryModel;
						themeTextView.setText(selectedCategory.getName());
						competitionWrapper.setVisibility(View.VISIBLE);
						break;
					}
					if (selectedCategory != null && selectedCategory.getCategoryId().equals(categoryModel.getCategoryId())) {
						selectedCategory = categoryModel;
						themeTextView.setText(selectedCategory.getName());
						break;
					}
				}
				// A single category is forced, and the chooser is dimmed and disabled. Otherwise,
				// with no theme shown and no edit, competition, event or profile context, done is
				// disabled until onBackPressed adopts a choice; an empty list also takes this
				// path.
				if (categories.size() == 1) {
					selectedCategory = categories.get(0);
					themeTextView.setText(selectedCategory.getName());
					AppUtils.setAlphaCompat(chooseThemeWrapper, 0.5f);
					chooseThemeWrapper.setEnabled(false);
				} else if (themeTextView.getText().toString().isEmpty() && !isEditMode && competition == null && event == null && !isProfileImage) {
					doneButton.setOnClickListener(null);
					doneButton.setEnabled(false);
					doneButton.setAlpha(0.5f);
				}
				// The chooser becomes clickable only for public new uploads. onError does nothing,
				// so after a failed request no listener is attached here.
				if (!isPrivate && (getIntent().getExtras() == null || !getIntent().getExtras().containsKey("edit"))) {
					AppUtils.enableTouchFade(chooseThemeWrapper);
					chooseThemeWrapper.setOnClickListener(ImageUploadActivity.this);
				}
			}

			@Override
			public void onError(int errorCode) {

			}
		});
	}
	/**
	 * Shows the keyboard done label only while the keyboard is open; tapping it just hides the
	 * keyboard.
	 */
	private void setupKeyboardDoneButton() {
		new KeyboardVisibilityHandler().attach(rootView, new KeyboardVisibilityHandler.KeyboardListener() {
			@Override
			public void onVisibilityChanged(boolean visible) {
				if (visible) {
					keyboardDoneText.setVisibility(View.VISIBLE);
				} else {
					keyboardDoneText.setVisibility(View.GONE);
				}
			}
		});

		keyboardDoneText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.hideKeyboard(keyboardDoneText);
			}
		});
		AppUtils.enableTouchFade(keyboardDoneText);
	}
}
