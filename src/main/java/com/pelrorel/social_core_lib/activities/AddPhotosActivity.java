/*
 * Lets the current user manage their photos in three groups: a row of profile slots built as views
 * in code, a moments grid and a private grid. onCreate splits currentUser's files by category into
 * three lists sorted by order, puts a null add entry at the head of both grid lists, and renders
 * them through buildProfileSlots and PhotoGridAdapter. Picking, capturing or editing an image
 * first stores its target in uploadedOrder, isPrivate or editedFileId; the image then returns
 * through onActivityResult under request code 3 (upload screen) or 4 (in-app gallery), which
 * uploads a new file, recrops an edited one, or sends a gallery pick on to the upload screen. A
 * long press on an approved profile photo starts a drag that swaps slots, rewrites file orders and
 * submits the new order to the server. The uploading and finishWhenDone flags hold off leaving the
 * screen until an upload callback has run.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pelrorel.social_core_lib.adapters.PhotoGridAdapter;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.AppConfig;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.ActionSheet;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.FileUploadCategory;
import com.pelrorel.social_core_lib.entities.ImageCropObject;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.enumerators.Gender;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Activity for adding and editing photos
 */
public class AddPhotosActivity extends BaseActivity {

    private final int gridColumns = 4;

    // Photos Grid
    private RelativeLayout photosContainer;
    private TextView uploadView;
    private TextView photosCounterView;
    private GridView momentsGrid;
    private GridView privatePhotosGrid;
    private TextView privatePhotosHeaderView;
    private RelativeLayout backButtonWrap;
    private TextView profilePhotosLabel;
    private TextView uploadMomentsText;
    private TextView momentsHeaderText;
    private TextView titleText;
    private RelativeLayout momentsHeaderContainer;
    private RelativeLayout privatePhotosHeaderContainer;
    private ImageView momentsArrow;
    private ImageView privatePhotosArrow;
    private TextView headerText;

    /**
     * The three lists split currentUser's files by category: NONE goes to profilePhotos, PRIVATE
     * to privatePhotos, and every other category to momentPhotos. onCreate puts a null at index 0
     * of both grid lists. A click on that null entry opens the add options, so the real photo
     * count of each grid list is size() - 1.
     */
    ArrayList<FileModel> profilePhotos;
    ArrayList<FileModel> momentPhotos;
    ArrayList<FileModel> privatePhotos;

    /**
     * Outline drawable added to slot 0's drag layer. Those drag layers keep their positions during
     * drags, so it keeps marking position 0 while photos are swapped under it.
     */
    ImageView outlineImage;

    private MySelf currentUser = null;
    /**
     * Id of the file whose edit is in progress, set by the "edit5" menu item. While it is
     * non-null, an OK result from the upload screen recrops that file instead of uploading a new
     * one. Every result clears it, and it is kept across recreation through onSaveInstanceState.
     */
    private String editedFileId = null;

    /**
     * Result handed back by finishWithResult and onBackPressed. An upload, a drag swap or a delete
     * sets it to RESULT_OK. onActivityResult's parameter of the same name shadows it, which is why
     * that method writes this.resultCode.
     */
    private int resultCode = 0;
    /**
     * True from the start of uploadEditedPhoto until one of its callbacks runs. While it is true,
     * the back button and onBackPressed set finishWhenDone instead of leaving.
     */
    private boolean uploading = false;
    /**
     * Set when the user asked to leave during an upload; each upload callback checks it and then
     * calls finishWithResult.
     */
    private boolean finishWhenDone = false;

    /**
     * One entry per profile slot, indexed by the slot's current position. It is rebuilt on every
     * buildProfileSlots, and entries are swapped when a drag reorders slots.
     */
    private ArrayList<PhotoSlot> photoSlots = new ArrayList<>();
    /**
     * Multiplier for the slide distance of the next swapped slot. A drag that passes over a slot
     * that cannot be swapped adds 1, so the next slot that does swap slides past the skipped one
     * too. A swap resets it to 1, and so does the start of each drag.
     */
    private float dragScale = 1;
    /**
     * Source of view ids for the generated slot views. It only grows, by seven per slot on every
     * rebuild, so ids never repeat within one activity instance.
     */
    private int viewIdCounter = 0;

    /**
     * Profile slot index the next picked image is meant for, or -1 when it goes to a grid. It is
     * read when the image returns, then reset to -1, and a cancelled result also resets it.
     */
    private int uploadedOrder = -1;
    /**
     * Whether the image being picked for a grid belongs to the private grid. It is reset together
     * with uploadedOrder.
     */
    private boolean isPrivate = false;

    /**
     * The lists are created here so they exist before onCreate fills them.
     */
    public AddPhotosActivity() {
        profilePhotos = new ArrayList<>();
        momentPhotos = new ArrayList<>();
        privatePhotos = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize view
        setContentView(R.layout.activity_add_photo);
        bindViews();
        initOverlayViews();

        // currentUser's file list is iterated right away, so GlobalData must hold the signed-in
        // user before this screen opens.
        currentUser = GlobalData.getGlobal().getMySelf();

        // A saved state means the activity is being recreated while a picker or the upload screen
        // may still return a result, so the pending target and result code are restored. The
        // screen is tracked only on first creation.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("editedFileId")) {
                editedFileId = savedInstanceState.getString("editedFileId");
            }
            if (savedInstanceState.containsKey("result")) {
                resultCode = savedInstanceState.getInt("result");
            }
            if (savedInstanceState.containsKey("uploadedOrder")) {
                uploadedOrder = savedInstanceState.getInt("uploadedOrder");
            }
            if (savedInstanceState.containsKey("isPrivate")) {
                isPrivate = savedInstanceState.getBoolean("isPrivate");
            }
        } else {
            AppUtils.trackScreen(this, "Profile - edit profile add/edit photos");
        }
        // Distribute the files
        for (FileModel file : currentUser.getFiles()) {
            // Each list is kept in ascending order by insertByOrder. buildProfileSlots depends on
            // this when it matches profile files to slot indexes.
            if (file.getFileCategory() == AppTypes.GroupCategory.NONE) {
                // Profile picture
                insertByOrder(profilePhotos, file);
            } else if (file.getFileCategory() == AppTypes.GroupCategory.PRIVATE) {
                // Private Photo
                insertByOrder(privatePhotos, file);
            } else {
                // Category Photo
                insertByOrder(momentPhotos, file);
            }
        }
        // Add placeholders
        momentPhotos.add(0, null);
        // The placeholders are added only after sorting, so index 0 is the add entry. Later
        // uploads insert at index 1, and header counts subtract 1 for it.
        privatePhotos.add(0, null);

        // Display the photos
        buildProfileSlots();

        AppUtils.enableTouchFade(uploadView);

        // The second adapter argument is the starting selection mode, since the rebuild in
        // uploadEditedPhoto passes isSelectionMode() there. The moments grid starts in selection
        // mode only when the app flavor is WHIPLR.
        momentsGrid.setAdapter(new PhotoGridAdapter(momentPhotos,
                ConfigManager.getInstance().getAppFlavor() == AppTypes.Orientation.WHIPLR, getLayoutInflater(), new PhotoGridAdapter.PhotoClickListener() {
            @Override
            public void onFileClick(FileModel file) {
                if (file != null) {
                    showPhotoMenu(file);
                } else {
                    showAddOptions(-1, false);
                }
            }
        }));

        // The private header and grid are shown, and the private adapter set, only for flavors
        // other than WHIPLR. In that flavor privatePhotosGrid has no adapter, which updateCrop
        // checks before notifying it.
        if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {
            privatePhotosHeaderContainer.setVisibility(View.VISIBLE);
            privatePhotosGrid.setVisibility(View.VISIBLE);

            privatePhotosGrid.setAdapter(new PhotoGridAdapter(privatePhotos, false, getLayoutInflater(), new PhotoGridAdapter.PhotoClickListener() {
                @Override
                public void onFileClick(FileModel file) {
                    if (file != null) {
                        showPhotoMenu(file);
                    } else {
                        showAddOptions(-1, true);
                    }
                }
            }));
        }


        // The limit from the config replaces the <$moments_number$> token. If the translation
        // comes back empty, the line is hidden instead of shown blank.
        String moments = AppUtils.translate(this, "upload_moments").replace("<$moments_number$>", String.valueOf(ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxCategoryPictures)));
        if (!moments.isEmpty()) {
            uploadMomentsText.setText(moments);
        } else {
            uploadMomentsText.setVisibility(View.GONE);
        }

        // Set click listener for back button
        backButtonWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving in the middle of an upload is put off. The upload callback then finishes
                // the activity, so the upload result still reaches currentUser first.
                if (uploading) {
                    finishWhenDone = true;
                } else {
                    finishWithResult();
                }
            }
        });

        // Show content
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posted with a 50 ms delay, so this runs after onCreate has returned. The scroll
                // view is reset to the top before it is shown, and the loading spinner is hidden
                // at the same time.
                ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
                scrollView.fullScroll(View.FOCUS_UP);
                scrollView.setVisibility(View.VISIBLE);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        }, 50);

        // In non-WHIPLR flavors, tapping a section header toggles that grid's selection mode.
        if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {
            AppUtils.enableTouchFade(momentsHeaderContainer);
            AppUtils.enableTouchFade(privatePhotosHeaderContainer);

            // A size of 3 or less means at most two photos plus the add entry, and in that case
            // the arrow is hidden. updateHeaderTexts repeats this check after each change.
            if (momentPhotos.size() <= 3)
                momentsArrow.setVisibility(View.GONE);
            if (privatePhotos.size() <= 3)
                privatePhotosArrow.setVisibility(View.GONE);
            momentsHeaderContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((PhotoGridAdapter) momentsGrid.getAdapter()).setSelectionMode(!((PhotoGridAdapter) momentsGrid.getAdapter()).isSelectionMode());
                }
            });
            privatePhotosHeaderContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((PhotoGridAdapter) privatePhotosGrid.getAdapter()).setSelectionMode(!((PhotoGridAdapter) privatePhotosGrid.getAdapter()).isSelectionMode());
                }
            });
        } else{
            momentsArrow.setVisibility(View.GONE);
        }
        // Fills the header counts and the title once the lists are built.
        updateHeaderTexts();
    }

    /**
     * Binds the view fields. It must run before anything
     * touches them.
     */
    private void bindViews() {
        photosContainer = (RelativeLayout) findViewById(R.id.profilePhotosContainer);
        uploadView = (TextView) findViewById(R.id.upload);
        photosCounterView = (TextView) findViewById(R.id.profile_photos_counter);
        momentsGrid = (GridView) findViewById(R.id.momentsGridView);
        privatePhotosGrid = (GridView) findViewById(R.id.privatePhotosGridView);
        backButtonWrap = (RelativeLayout) findViewById(R.id.backClickWrap);
        profilePhotosLabel = (TextView) findViewById(R.id.profilePhotos);
        uploadMomentsText = (TextView) findViewById(R.id.upload_moments);
        momentsHeaderText = (TextView) findViewById(R.id.moments3);
        titleText = (TextView) findViewById(R.id.title);
        privatePhotosHeaderView = (TextView) findViewById(R.id.privatePhotosHeader);
        momentsHeaderContainer = (RelativeLayout) findViewById(R.id.momentsHeaderContainer);
        privatePhotosHeaderContainer = (RelativeLayout) findViewById(R.id.privatePhotosHeaderContainer);
        momentsArrow = (ImageView) findViewById(R.id.momentsArrow);
        privatePhotosArrow = (ImageView) findViewById(R.id.privatePhotosArrow);
        headerText = (TextView) findViewById(R.id.header1);
    }

    /**
     * Rebuilds the whole profile row from profilePhotos. The clear runs on the calling thread,
     * while the views are built in a runOnUiThread runnable, which runs at once when the caller is
     * already on the UI thread. Each slot is two siblings at the same left margin. The container
     * holds the image, the status caption and a progress bar. The drag layer, added after it and
     * so drawn on top, holds an empty sizing view, the slot name under it, and the outline on slot
     * 0.
     */
    private void buildProfileSlots() {
        // photoSlots must be empty before the loop, because each slot is appended at the index
        // equal to its position.
        photoSlots.clear();

        // Remove all containers
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sizes come from the screen width. On a 1080 px wide screen a slot is 216 px wide
                // and 246 px tall (216 × 1.14 = 246.24, truncated), with a 36 px gap (216 / 6).
                int photoWidth = (int) (AppUtils.getScreenSize(AddPhotosActivity.this).x / 5.0);
                int photoHeight = (int) (photoWidth * 1.14);
                int nameIndent = AppUtils.dpToPx(4, AddPhotosActivity.this);
                int margin = photoWidth / 6;

                // Old slot views are dropped. New ids come from viewIdCounter, so they do not
                // clash with the removed views' ids.
                photosContainer.removeAllViews();
                int profilePhoto = 0;
                int visibleProfilePhotos = 0;

                // Add all the photo containers
                for (int i = 0; i < ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxProfilePictures).intValue(); i++) {
                    // One slot is built for each allowed profile picture, as set by
                    // maxProfilePictures in the config.
                    final View imgHolder = new View(AddPhotosActivity.this);
                    final RelativeLayout photoView = new RelativeLayout(AddPhotosActivity.this);
                    RelativeLayout moveView = new RelativeLayout(AddPhotosActivity.this);
                    ImageView image = new ImageView(AddPhotosActivity.this);
                    TextView pending = new TextView(AddPhotosActivity.this);
                    TextView name = new TextView(AddPhotosActivity.this);
                    WhiplrProgressBar progressBar = new WhiplrProgressBar(AddPhotosActivity.this);

                    // Set ids
                    imgHolder.setId(++viewIdCounter);
                    // The ids are needed because the RelativeLayout rules below refer to sibling
                    // views by id.
                    photoView.setId(++viewIdCounter);
                    image.setId(++viewIdCounter);
                    pending.setId(++viewIdCounter);
                    name.setId(++viewIdCounter);
                    moveView.setId(++viewIdCounter);
                    progressBar.setId(++viewIdCounter);

                    // Set parameters
                    RelativeLayout.LayoutParams imagePosition = new RelativeLayout.LayoutParams(photoWidth, photoHeight);
                    RelativeLayout.LayoutParams photoViewPos = new RelativeLayout.LayoutParams(photoWidth, photoHeight);
                    RelativeLayout.LayoutParams pendingPos = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    RelativeLayout.LayoutParams namePos = new RelativeLayout.LayoutParams(0, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    RelativeLayout.LayoutParams photoHolderPos = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    RelativeLayout.LayoutParams moveViewPos = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // This size is used for the progress bar, which is half a slot wide and
                    // centered over the image.
                    RelativeLayout.LayoutParams addPhotoPos = new RelativeLayout.LayoutParams(photoWidth / 2, photoWidth / 2);
                    addPhotoPos.addRule(RelativeLayout.CENTER_IN_PARENT);

                    progressBar.setVisibility(View.GONE);

                    // Set data
                    int marg = (i == 0 ? 0 : margin);
                    // Slot 0 sits at 0 and slot i at i × (gap + width). With 216 px slots and a 36
                    // px gap, slots 1, 2 and 3 start at 252, 504 and 756. Drag handling reads
                    // these left margins as slot positions.
                    moveViewPos.leftMargin = (marg + photoWidth) * i;
                    photoHolderPos.leftMargin = (marg + photoWidth) * i;

                    // Add views to the parent view
                    moveView.addView(imgHolder, photoViewPos);
                    // The name is aligned to both edges of the empty sizing view, so its zero
                    // width stretches to the photo width, and it sits below the photo.
                    moveView.addView(name, namePos);
                    photosContainer.addView(photoView, photoHolderPos);
                    photosContainer.addView(moveView, moveViewPos);
                    photoView.addView(image, imagePosition);
                    photoView.addView(pending, pendingPos);
                    photoView.addView(progressBar, addPhotoPos);

                    // Settings for the name label
                    namePos.addRule(RelativeLayout.ALIGN_LEFT, imgHolder.getId());
                    // The width comes from the ALIGN_LEFT and ALIGN_RIGHT rules; CENTER_HORIZONTAL
                    // and the gravity center the text inside that width.
                    namePos.addRule(RelativeLayout.ALIGN_RIGHT, imgHolder.getId());
                    namePos.addRule(RelativeLayout.BELOW, imgHolder.getId());
                    namePos.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    namePos.setMargins(5, 5, 5, 5);
                    name.setGravity(Gravity.CENTER);
                    name.setTextColor(ContextCompat.getColor(AddPhotosActivity.this, R.color.add_photo_text));
                    name.setTextSize(12);

                    // Settings for the status label
                    pendingPos.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    pendingPos.addRule(RelativeLayout.ALIGN_BOTTOM, image.getId());
                    pendingPos.bottomMargin = nameIndent;
                    pending.setGravity(Gravity.CENTER);
                    pending.setTextSize(8);
                    pending.setTextColor(ContextCompat.getColor(AddPhotosActivity.this, R.color.white));

                    // Each position has its own translation key, so slot 0 gets "profile_photo_0",
                    // and so on.
                    name.setText(AppUtils.translate(AddPhotosActivity.this, "profile_photo_" + i));

                    // profilePhoto is a cursor into the sorted profilePhotos. It only moves
                    // forward when a file is placed, so profilePhotos must be ascending by order
                    // with each order used once and within range for every file to be reached.
                    FileModel profileFile = null;
                    if (profilePhoto < profilePhotos.size()) {
                        // List of photos is not finished, there is at least one more photo in the list.
                        profileFile = profilePhotos.get(profilePhoto);
                    }

                    // Check if there is a file for that index
                    if (profileFile != null && i == profileFile.getOrder()) {
                        // Trace for orders [0, 2] with four slots: slot 0 takes the order-0 file;
                        // slot 1 sees the order-2 file, does not match and shows the add tile;
                        // slot 2 takes it; slot 3, past the end, shows the add tile.
                        profilePhoto++;

                        // Only approved photos count toward the visible total that decides whether
                        // the profile photos label is shown.
                        if (profileFile.getStatus() == AppTypes.ModerationStatus.APPROVED) {
                            visibleProfilePhotos++;
                        }
                        // Load the image
                        loadPhotoInto(profileFile, image, currentUser.getGender(), progressBar);

                        // Check if the image is pending
                        if (profileFile.getStatus() != null && profileFile.getStatus() == AppTypes.ModerationStatus.PENDING) {
                            pending.setText(AppUtils.translate(AddPhotosActivity.this, "pending1"));
                        } else if (profileFile.getStatus() != null && profileFile.getStatus() == AppTypes.ModerationStatus.DECLINED) {
                            pending.setTextColor(ContextCompat.getColor(AddPhotosActivity.this, R.color.real_red));
                            pending.setText(AppUtils.translate(AddPhotosActivity.this, "image_declined1"));
                        } else if (profileFile.getStatus() != null && profileFile.getStatus() == AppTypes.ModerationStatus.DELETED) {
                            pending.setTextColor(ContextCompat.getColor(AddPhotosActivity.this, R.color.real_red));
                            pending.setText(AppUtils.translate(AddPhotosActivity.this, "image_removed1"));
                        } else {
                            // Approved photos and files with no status get no caption. Pending
                            // photos show a white caption; declined and removed photos show a red
                            // one.
                            pending.setVisibility(View.GONE);
                        }

                        // A placeholder file fills its slot in the list, but a click on it opens
                        // the add options for its order instead of the photo menu.
                        final FileModel finalProfileFile = profileFile;
                        photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Show the photo menu
                                if (!finalProfileFile.isPlaceholder()) {
                                    showPhotoMenu(finalProfileFile);
                                } else {
                                    showAddOptions(finalProfileFile.getOrder(), false);
                                }
                            }
                        });
                    } else {
                        // There is no photo for this index
                        image.setImageResource(R.drawable.add_photo);
                        // An empty slot adds a photo at that slot's index, so the new upload will
                        // carry order i.
                        final int finalI = i;
                        photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Show add options
                                showAddOptions(finalI, false);
                            }
                        });
                    }

                    // Save the slot
                    PhotoSlot slot = new PhotoSlot();
                    // The slot is stored at index i. Drags later swap entries in photoSlots, so an
                    // entry's index keeps matching where its container sits.
                    slot.container = photoView;
                    slot.dragLayout = moveView;
                    slot.imageView = image;
                    slot.captionView = pending;
                    photoSlots.add(slot);

                    // Set dragging for the photo
                    setupDragging(photoView, i, slot, profileFile, photoWidth);

                    // The outline goes into slot 0's drag layer, not its container, so it stays at
                    // position 0 when the photo under it is swapped away.
                    if (i == 0) {
                        outlineImage = new ImageView(AddPhotosActivity.this);
                        outlineImage.setImageResource(R.drawable.main_profile_image_outline);
                        moveView.addView(outlineImage, imagePosition);
                    }

                    AppUtils.enableTouchFade(photoView);
                }

                // The label needs at least two approved photos. The counter is refreshed on the UI
                // thread right after the slots.
                if (visibleProfilePhotos > 1) {
                    // Show the profile photos label
                    profilePhotosLabel.setVisibility(View.VISIBLE);
                } else {
                    profilePhotosLabel.setVisibility(View.GONE);
                }

                // Change the label
                updatePhotosCounter();
            }
        });
    }

    /**
     * Makes a profile slot draggable. The view's tag holds the slot's current index in photoSlots
     * and is rewritten on every swap. A long press on an approved file starts a platform drag. The
     * profile container's listener then compares the pointer x with each other slot's left margin.
     * When the pointer crosses a slot that may be swapped, that slot slides toward the dragged
     * one. When the slide ends, photoSlots entries, view tags, file orders and main-photo flags
     * are swapped, and the new order is sent to the server.
     */
    private void setupDragging(final RelativeLayout photoView, final int i, final PhotoSlot slot, final FileModel file, final int photoWidth) {
        // The starting index is only the build-time position. The swap handlers read it back with
        // getTag and update it after each swap.
        photoView.setTag(i);
        photoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long presses on empty slots are consumed with nothing else happening, so they do
                // not also trigger the click that opens the add options.
                if (file != null) {
                    // Only approved photos can be dragged. Pending, declined or removed ones
                    // return false and start no drag.
                    if (file.getStatus() != null && file.getStatus() == AppTypes.ModerationStatus.APPROVED) {
                        // Allow moving from slot to slot;
                        View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(photoView);

                        // The clip data is empty because the drop is never read. Swaps happen
                        // while the pointer moves, inside the container's listener.
                        ClipData dragData = ClipData.newPlainText("", "");

                        photoView.setOnDragListener(new View.OnDragListener() {

                            @Override
                            public boolean onDrag(View v, DragEvent event) {
                                // The dragged container is hidden while the drag shadow stands in
                                // for it. dragScale starts again at 1 for each drag.
                                if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
                                    dragScale = 1.0f;
                                    photoView.setVisibility(View.GONE);
                                } else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                                    // Both listeners are removed when the drag ends, so the next
                                    // long press installs fresh ones tied to that slot's file. The
                                    // shifted flags are cleared so every slot can react again in
                                    // the next drag.
                                    photoView.setOnDragListener(null);
                                    findViewById(R.id.profilePhotosContainer).setOnDragListener(null);
                                    photoView.setVisibility(View.VISIBLE);
                                    for (PhotoSlot photoSlot : photoSlots) {
                                        photoSlot.shiftedRight = false;
                                        photoSlot.shiftedLeft = false;
                                    }
                                }

                                return false;
                            }
                        });
                        // The whole profile row gets the position checks, because the pointer
                        // moves over other slots, not over the hidden dragged view.
                        findViewById(R.id.profilePhotosContainer).setOnDragListener(new View.OnDragListener() {

                            @Override
                            public boolean onDrag(View v, DragEvent event) {
                                // Every event after the drag start is handled, so the checks run
                                // on each move and on the final events as well.
                                if (event.getAction() != DragEvent.ACTION_DRAG_STARTED) {
                                    // Slots to the right of the dragged one, from the next index
                                    // to the end.
                                    for (int i = (int) photoView.getTag() + 1; i < photoSlots.size(); i++) {
                                        final PhotoSlot target = photoSlots.get(i);

                                        // A slot's left margin is its position. The pointer past
                                        // that edge means the drag has reached the slot from its
                                        // left.
                                        int pos = ((RelativeLayout.LayoutParams) target.container.getLayoutParams()).leftMargin;
                                        if (event.getX() > pos && (!target.shiftedRight)) {
                                            target.shiftedRight = true;
                                            target.shiftedLeft = false;

                                            // Moving right, only a slot whose file from
                                            // findFileByIndex is approved is swapped. Empty,
                                            // placeholder or unapproved slots only increase
                                            // dragScale.
                                            if (currentUser.findFileByIndex(i) != null &&
                                                    currentUser.findFileByIndex(i).getStatus() != null &&
                                                    currentUser.findFileByIndex(i).getStatus() == AppTypes.ModerationStatus.APPROVED) {
                                                // The target slides left by 1.2 × dragScale of its
                                                // own width. If one skipped slot raised dragScale to
                                                // 2, it slides 2.4 widths, across the skipped slot
                                                // to where the dragged photo came from.
                                                TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                                                        Animation.RELATIVE_TO_SELF, (float) -1.2 * dragScale,
                                                        Animation.RELATIVE_TO_SELF, 0,
                                                        Animation.RELATIVE_TO_SELF, 0);
                                                slide.setFillAfter(true);
                                                slide.setDuration(500);

                                                // The extra distance is used up by this slide, so
                                                // the next swap starts again from one step.
                                                dragScale = 1.0f;

                                                // The dragged container's old position is saved so
                                                // the target can be moved there for real once its
                                                // slide has finished.
                                                final int tempLeft = ((RelativeLayout.LayoutParams) photoView.getLayoutParams()).leftMargin;

                                                ((RelativeLayout.LayoutParams) photoView.getLayoutParams()).leftMargin =
                                                        ((RelativeLayout.LayoutParams) target.container.getLayoutParams()).leftMargin;
                                                photoView.requestLayout();

                                                final int finalI = i;
                                                slide.setAnimationListener(new Animation.AnimationListener() {
                                                    @Override
                                                    public void onAnimationStart(Animation animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animation animation) {
                                                        // newIndex is the dragged slot's index before the
                                                        // swap, which becomes the target file's order.
                                                        int newIndex = (int) photoView.getTag();

                                                        PhotoSlot tempPhoto = photoSlots.get((int) photoView.getTag());

                                                        // The two photoSlots entries change places, so the
                                                        // list stays indexed by position.
                                                        photoSlots.set(finalI, tempPhoto);
                                                        photoSlots.set((int) photoView.getTag(), target);

                                                        // Orders and main-photo flags are only rewritten for
                                                        // profile files. The file moved into index 0 becomes
                                                        // the main image and is marked hidden; the other one
                                                        // loses the main flag.
                                                        if (file.getFileCategory() == AppTypes.GroupCategory.NONE) {
                                                            //- different logic for profile pic
                                                            FileModel targetFile = currentUser.findFileByIndex(finalI);
                                                            // The target file, found by the index it had before
                                                            // the swap, takes the dragged file's old order.
                                                            targetFile.setOrder(newIndex);

                                                            if(newIndex == 0){
                                                                targetFile.setMainProfileImage(true);
                                                                targetFile.setHidden(true);
                                                            }else{
                                                                targetFile.setMainProfileImage(false);
                                                            }

                                                            file.setOrder(finalI);
                                                            if(finalI == 0){
                                                                file.setMainProfileImage(true);
                                                                file.setHidden(true);
                                                            }else{
                                                                file.setMainProfileImage(false);
                                                            }

                                                            // profilePhotos is rebuilt from currentUser's files,
                                                            // so it is in the new order and insertByOrder keeps
                                                            // working.
                                                            reloadProfilePhotos();
                                                        }

                                                        ((RelativeLayout.LayoutParams) target.container.getLayoutParams()).leftMargin = tempLeft;

                                                        // The tags change places too, so the next check on
                                                        // either view uses its new index.
                                                        target.container.setTag(photoView.getTag());
                                                        photoView.setTag(finalI);

                                                        // clearAnimation drops the filled-after slide, since
                                                        // the real left margin now puts the view where the
                                                        // slide left it.
                                                        target.container.clearAnimation();
                                                        target.container.requestLayout();

                                                        // The change is marked for the caller, and the whole
                                                        // file name map is sent to the server. A failure
                                                        // only shows the network error popup and leaves the
                                                        // local order as it is.
                                                        resultCode = RESULT_OK;

                                                        // Send the new order to the server
                                                        ApiClient.buildUserIdentity().submitValues(AddPhotosActivity.this, currentUser.getFileNameMap(), new ApiClient.ProcessCallback() {
                                                            @Override
                                                            public void onError(int errorCode) {
                                                                showNetworkErrorPopup();
                                                            }

                                                            @Override
                                                            public void onComplete() {
                                                            }
                                                        });
                                                        // The drag layer holding the outline is brought back
                                                        // to the front, so the outline stays drawn over
                                                        // containers that have just been laid out again.
                                                        if (outlineImage != null) {
                                                            ((View) outlineImage.getParent()).bringToFront();
                                                        }
                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animation animation) {

                                                    }
                                                });
                                                target.container.startAnimation(slide);
                                            } else {
                                                // A slot that cannot be swapped is marked, so it
                                                // counts toward dragScale only once.
                                                dragScale++;

                                                target.shiftedRight = true;
                                            }
                                        }
                                    }

                                    // Slots to the left of the dragged one, scanned from the
                                    // nearest down to index 0.
                                    for (int i = (int) photoView.getTag() - 1; i >= 0; i--) {
                                        final PhotoSlot target = photoSlots.get(i);

                                        int pos = ((RelativeLayout.LayoutParams) target.container.getLayoutParams()).leftMargin;
                                        // A slot's right edge is its left margin plus one width.
                                        // The pointer before that edge means the drag has reached
                                        // the slot from its right.
                                        if (event.getX() < pos + photoWidth && (!target.shiftedLeft)) {
                                            target.shiftedRight = false;
                                            target.shiftedLeft = true;

                                            final FileModel currentFile = currentUser.findFileByIndex(i);

                                            // Only swap with placeholders or approved files
                                            if (currentFile != null && (currentFile.isPlaceholder() ||
                                                    (currentFile.getStatus() != null && currentFile.getStatus() == AppTypes.ModerationStatus.APPROVED))) {
                                                // The target slides right by 1.2 × dragScale of its
                                                // own width, toward where the dragged photo came
                                                // from.
                                                TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                                                        Animation.RELATIVE_TO_SELF, (float) 1.2 * dragScale,
                                                        Animation.RELATIVE_TO_SELF, 0,
                                                        Animation.RELATIVE_TO_SELF, 0);
                                                slide.setFillAfter(true);
                                                slide.setDuration(500);

                                                dragScale = 1.0f;

                                                final int tempLeft = ((RelativeLayout.LayoutParams) photoView.getLayoutParams()).leftMargin;

                                                ((RelativeLayout.LayoutParams) photoView.getLayoutParams()).leftMargin =
                                                        ((RelativeLayout.LayoutParams) target.container.getLayoutParams()).leftMargin;

                                                final int finalI = i;
                                                slide.setAnimationListener(new Animation.AnimationListener() {
                                                    @Override
                                                    public void onAnimationStart(Animation animation) {

                                                    }

                                                    @Override
                                                    public void onAnimationEnd(Animation animation) {
                                                        int newIndex = (int) photoView.getTag();

                                                        PhotoSlot tempPhoto = photoSlots.get((int) photoView.getTag());

                                                        photoSlots.set(finalI, tempPhoto);
                                                        photoSlots.set((int) photoView.getTag(), target);

                                                        // Tracks whether the swapped target file was
                                                        // dropped, so the slots are rebuilt once the server
                                                        // has the new order.
                                                        boolean delete = false;

                                                        if (file.getFileCategory() == AppTypes.GroupCategory.NONE) {
                                                            //- different logic for profile pic
                                                            FileModel targetFile = currentUser.findFileByIndex(finalI);
                                                            targetFile.setOrder(newIndex);

                                                            if(newIndex == 0){
                                                                targetFile.setMainProfileImage(true);
                                                                targetFile.setHidden(true);
                                                            }else{
                                                                targetFile.setMainProfileImage(false);
                                                            }

                                                            file.setOrder(finalI);
                                                            if(finalI == 0){
                                                                file.setMainProfileImage(true);
                                                                file.setHidden(true);
                                                            }else{
                                                                file.setMainProfileImage(false);
                                                            }

                                                            // A target file whose id equals this literal is
                                                            // removed from currentUser's files after the swap,
                                                            // so it no longer appears in the reloaded
                                                            // profilePhotos or in the submitted name map.
                                                            if(targetFile.getId().equals("000000000000000000000000")){
                                                                delete = true;
                                                                currentUser.getFiles().remove(targetFile);
                                                            }

                                                            reloadProfilePhotos();
                                                        }

                                                        ((RelativeLayout.LayoutParams) target.container.getLayoutParams()).leftMargin = tempLeft;

                                                        target.container.setTag(photoView.getTag());
                                                        photoView.setTag(finalI);

                                                        target.container.clearAnimation();
                                                        target.container.requestLayout();

                                                        resultCode = RESULT_OK;

                                                        // The lambda needs a final copy of the flag.
                                                        final boolean wasRemoved = delete;
                                                        // Send the new order to the server
                                                        ApiClient.buildUserIdentity().submitValues(AddPhotosActivity.this, currentUser.getFileNameMap(), new ApiClient.ProcessCallback() {
                                                            @Override
                                                            public void onError(int errorCode) {
                                                                showNetworkErrorPopup();
                                                            }

                                                            @Override
                                                            public void onComplete() {
                                                                // Only a swap that dropped a file rebuilds the slot
                                                                // views. Other swaps leave the views where the
                                                                // animation put them.
                                                                if (wasRemoved) {
                                                                    buildProfileSlots();
                                                                }
                                                            }
                                                        });
                                                        if (outlineImage != null) {
                                                            ((View) outlineImage.getParent()).bringToFront();
                                                        }
                                                    }

                                                    @Override
                                                    public void onAnimationRepeat(Animation animation) {

                                                    }
                                                });

                                                target.container.startAnimation(slide);
                                            } else {
                                                dragScale++;

                                                target.shiftedLeft = true;
                                            }
                                        }
                                    }
                                }

                                // Returning true keeps the container receiving the drag's later
                                // events.
                                return true;
                            }
                        });

                        // The shadow is drawn from the container. No local state is passed, since
                        // the listeners already hold the slot and file they need.
                        photoView.startDrag(dragData, dragShadowBuilder, null, 0);

                        return true;
                    }
                    // Pending, declined or removed photos do not consume the long press.
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Header counts: the profile count uses the list size as is, while the grids subtract their
     * add entry. A moments list of 3 entries with a limit of 10 shows "(2/10)". The title adds the
     * total file count across all categories when there is at least one file.
     */
    private void updateHeaderTexts() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                headerText.setText(AppUtils.translate(AddPhotosActivity.this, "profile_header") + " (" + profilePhotos.size() + "/" + String.valueOf(ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxProfilePictures)) + ")");
                momentsHeaderText.setText(AppUtils.translate(AddPhotosActivity.this, "photos_cats_head") + " (" + (momentPhotos.size() - 1) + "/" + String.valueOf(ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxCategoryPictures)) + ")");
                privatePhotosHeaderView.setText(AppUtils.translate(AddPhotosActivity.this, "my_privates") + " (" + (privatePhotos.size() - 1) + "/" + String.valueOf(ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxPrivatePictures)) + ")");
                // With a null file list the title is left unchanged.
                if(GlobalData.getGlobal().getMySelf().getFiles() != null) {
                    int fileCount = GlobalData.getGlobal().getMySelf().getFiles().size();
                    if (fileCount > 0) {
                        titleText.setText(AppUtils.translate(AddPhotosActivity.this, "add_or_edit") + " (" + fileCount + ")");
                    } else {
                        titleText.setText(AppUtils.translate(AddPhotosActivity.this, "add_or_edit"));
                    }
                }

                // The arrow check is repeated here so it follows adds and deletes: shown above 3
                // list entries, hidden at 3 or fewer.
                if (ConfigManager.getInstance().getAppFlavor() != AppTypes.Orientation.WHIPLR) {
                    if (momentPhotos.size() <= 3)
                        momentsArrow.setVisibility(View.GONE);
                    else
                        momentsArrow.setVisibility(View.VISIBLE);

                    if (privatePhotos.size() <= 3)
                        privatePhotosArrow.setVisibility(View.GONE);
                    else
                        privatePhotosArrow.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * open is the number of free profile slots. With a limit of 4 and 3 profile files, open is 1
     * and the "_1" key is used; 0 uses "_0", and any other value, negative ones included, uses
     * "_n". The number replaces <$number$> in the chosen text.
     */
    private void updatePhotosCounter() {
        int open = ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxProfilePictures).intValue() - profilePhotos.size();
        String key = "profile_photos_counter_n";
        if (open == 0) {
            key = "profile_photos_counter_0";
        } else if (open == 1) {
            key = "profile_photos_counter_1";
        }
        photosCounterView.setText(AppUtils.translate(this, key).replace("<$number$>", String.valueOf(open)));
    }

    /**
     * Loads a profile photo into a slot through Volley's ImageLoader. Volley can call onResponse
     * first with no bitmap while a request is still running, and that case shows the slot's
     * progress bar. A later call with the bitmap masks it into the view and hides the bar. On
     * error, a small avatar for the user's gender is masked in.
     */
    private void loadPhotoInto(final FileModel file, final ImageView imageView, final Gender gender, final WhiplrProgressBar progressBar) {
        // The URL asks for the image at the view's current width. The last arguments are passed to
        // ImageUtils as they stand.
        String src = ImageUtils.buildImageUrl(file.getProfileImage(),
                AppUtils.getViewWidth(imageView), 0, AppTypes.MaskType.NO_MASK, 0, 20);
        VolleySingleton singleton = VolleySingleton.getInstance(this);

        singleton.getImageLoader().get(src, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer imageLoder, boolean response) {
                // A null bitmap means the image is still loading, not that it failed; failures
                // come through onErrorResponse.
                if (imageLoder.getBitmap() != null) {
                    ImageUtils.applyMask(AddPhotosActivity.this, imageView, imageLoder.getBitmap(),
                            R.drawable.mask_android, null, true);
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The fallback avatar is sized to the view's measured width and chosen by the
                // user's gender code.
                Bitmap avatar = AppUtils.getSmallAvatar(AddPhotosActivity.this, imageView.getMeasuredWidth(), gender.getCode());
                ImageUtils.applyMask(AddPhotosActivity.this, imageView, avatar,
                        R.drawable.mask_android, null, true);
                progressBar.setVisibility(View.GONE);
            }
        }, AppUtils.getViewWidth(imageView), AppUtils.getViewHeight(imageView), ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * slotIndex -1 means a grid photo, and any other value is a profile slot index. The grid limits
     * subtract 1 for the placeholder. A profile slot, or a grid with room left, gets no limit
     * check.
     */
    private void showAddOptions(final int slotIndex, boolean isPrivate) {
        // A private add is refused when the real photo count (size minus the add entry) has
        // reached maxPrivatePictures. With a limit of 10, a list of 11 entries is full. The
        // overlay replaces <$privates_number$> with the limit.
        if (isPrivate) {
            if (privatePhotos.size() - 1 >= ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxPrivatePictures).intValue()) {
                showTextOverlay(AppUtils.translate(
                        AddPhotosActivity.this, "privates_full").replace(
                        "<$privates_number$>",
                        String.valueOf(ConfigManager.getInstance().getConfig().getLimits()
                                .get(AppConfig.Keys.Limits.maxPrivatePictures))), "ok", null, true,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                hideOverlay(true);
                            }
                        });
                return;
            }
        } else {
            if (slotIndex == -1) {
                // Only grid adds (slot -1) are limited by maxCategoryPictures. Profile slot adds
                // skip this check, because each slot can hold only one photo.
                if (momentPhotos.size() - 1 >= ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxCategoryPictures).intValue()) {
                    showTextOverlay(AppUtils.translate(AddPhotosActivity.this, "moments_full").replace("<$moments_number$>", String.valueOf(ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxCategoryPictures))), AppUtils.translate(this, "ok"),
                            null, true, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    hideOverlay(true);
                                }
                            });
                    return;
                }
            }
        }
        // The three choices all store the target first. The built-in gallery and camera pass
        // through pickImageForEvent and captureImageForEvent; the in-app gallery returns under
        // request code 4.
        ActionSheet sheet = new ActionSheet(this);

        ArrayList<String> actionItems = new ArrayList<>();
        actionItems.add("take_from_custom_gallery");
        actionItems.add("take_from_gallery");
        actionItems.add("take_snapshot1");

        sheet.show(actionItems, "close14", new ActionSheet.ActionSheetListener() {
            @Override
            public void onItemSelected(String item) {
                if (item.equals("take_from_gallery")) {
                    // The target is stored before the picker starts because the result returns
                    // through onActivityResult. The profile flag passed on is true exactly when
                    // slotIndex is a real slot.
                    uploadedOrder = slotIndex;
                    AddPhotosActivity.this.isPrivate = isPrivate;
                    pickImageForEvent(null, null, false, false, slotIndex != -1, isPrivate, null);
                } else if (item.equals("take_snapshot1")) {
                    uploadedOrder = slotIndex;
                    AddPhotosActivity.this.isPrivate = isPrivate;
                    captureImageForEvent(null, null, false, false, slotIndex != -1, isPrivate, null);
                } else if (item.equals("take_from_custom_gallery")) {
                    // The in-app gallery result goes through uploadGalleryImage, which reads
                    // uploadedOrder and isPrivate as stored here.
                    uploadedOrder = slotIndex;
                    AddPhotosActivity.this.isPrivate = isPrivate;
                    openCustomGallery();
                }
            }
        });
    }

    /**
     * Opens the in-app gallery with request code 4.
     */
    private void openCustomGallery() {
        // The result comes back to onActivityResult, where only the first selected image is used.
        Intent gallery = new Intent(this, WhiplrGalleryActivity.class);
        // The gallery is always opened with this extra set to true, whichever section the photo is
        // meant for.
        gallery.putExtra("addingProfilePhoto", true);

        startActivityForResult(gallery, 4);
    }

    /**
     * Request code 3 is the upload screen. Its OK result is either a new upload or a recrop of
     * editedFileId. Request code 4 is the in-app gallery, whose pick is sent on to the upload
     * screen. super runs first so BaseActivity sees every result too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancel drops the pending target, so a later pick does not go to a stale slot or grid.
        if (resultCode == RESULT_CANCELED) {
            uploadedOrder = -1;
            isPrivate = false;
        }

        // 3: image upload screen, 4: custom gallery
        if (requestCode == 3 && resultCode == RESULT_OK) {
            // Get the order
            int order = uploadedOrder;
            // The target is read and reset at once, so later results cannot reuse it.
            uploadedOrder = -1;
            boolean privatePhoto = isPrivate;
            isPrivate = false;

            // Set the result
            this.resultCode = RESULT_OK;

            FileModel model;
            // The upload screen returns the category it was given or the one the user chose.
            FileUploadCategory category = data.getParcelableExtra("selectedCategory");
            // Without an edit in progress, a new FileModel is built. Profile and category uploads
            // take the group from the category id, or PRIVATE when the private flag was set, plus
            // the stored order. Event uploads take the event id. With an edit in progress, the
            // existing file is fetched by id instead.
            if (editedFileId == null) {
                model = new FileModel();

                if (category.getType() == FileUploadCategory.UploadType.PROFILE || category.getType() == FileUploadCategory.UploadType.CATEGORY) {
                    if (!privatePhoto) {
                        model.setFileCategory(AppTypes.GroupCategory.get(Integer.valueOf(category.getCategoryId()).intValue()));
                    } else {
                        model.setFileCategory(AppTypes.GroupCategory.PRIVATE);
                    }
                    model.setOrder(order);
                } else if (category.getType() == FileUploadCategory.UploadType.EVENT) {
                    model.setFileCategory(AppTypes.GroupCategory.EVENT);
                    model.setEventId(category.getCategoryId());
                }

                // Set the competition going on
                if (data.getBooleanExtra("competitionOn", false)) {
                    // The competition id is copied only when the upload screen reports a
                    // competition running.
                    model.setCompetitionId(category.getCompetitionId());
                }
            } else {
                // Get the file to edit
                model = currentUser.findFileById(editedFileId);
            }

            // The bitmap is read back from the temporary file the upload screen names. Without a
            // path, no image is available and no new upload can start.
            Bitmap image = null;
            String fullImagePath = data.getStringExtra("fullImagePath");

            if (fullImagePath != null) {
                image = ImageUtils.loadBitmapFromPath(fullImagePath);
            }

            // Send the result
            ImageCropObject cropObject = data.getParcelableExtra("imageCropObject");
            // A returned crop replaces the model's crop, and the description is always taken from
            // the result.
            if (cropObject != null) {
                model.setCropObject(cropObject);
            }
            model.setDescription(data.getStringExtra("description"));


            // The file was edited or uploaded
            if (editedFileId == null && image != null && cropObject != null) {
                // A new upload needs both the image and a crop. An order other than -1 means a
                // profile slot, so a declined photo is freed first if all slots are taken.
                if (order != -1) {
                    removeDeclinedProfilePhoto();
                }
                uploadEditedPhoto(fullImagePath, image, cropObject, model);
            } else if (editedFileId != null && cropObject != null) {
                updateCrop(cropObject, model);
                if (fullImagePath != null) {
                    new File(fullImagePath).delete();
                }
            }

            // The edit ends with this result whichever branch ran.
            editedFileId = null;
        } else if (requestCode == 4 && resultCode == RESULT_OK) {
            // Only the first selected image path is used, and only when at least one was returned.
            String[] images = data.getStringArrayExtra("selectedImages");

            if (images != null && images.length > 0) {
                uploadGalleryImage(images[0]);
            }
        } else {
            // Any other result, including a cancelled upload screen, ends the edit.
            editedFileId = null;
        }
    }

    /**
     * Frees a slot for a new profile photo. Nothing changes unless profilePhotos has reached
     * maxProfilePictures. Then the first DECLINED file in order is removed from profilePhotos and,
     * by id, from the global user's files.
     */
    private void removeDeclinedProfilePhoto() {
        // When all profile slots are taken, remove the first declined photo.
        if (profilePhotos.size() >= ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxProfilePictures).intValue()) {
            // Remove the declined photo.
            for (FileModel file : profilePhotos) {
                if (file.getStatus() == AppTypes.ModerationStatus.DECLINED) {
                    // Both loops break right after removing, because going on with a for-each over
                    // a list changed inside the loop would throw ConcurrentModificationException.
                    profilePhotos.remove(file);

                    for (FileModel original : GlobalData.getGlobal().getMySelf().getFiles()) {
                        if (original.getId().equals(file.getId())) {
                            GlobalData.getGlobal().getMySelf().getFiles().remove(original);
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Uploads a new image with its crop and the prepared model. The temporary image file is
     * deleted in every callback path, uploading is cleared there, and a pending leave is carried
     * out.
     */
    private void uploadEditedPhoto(final String path, Bitmap imageBitmap, ImageCropObject cropObject, final FileModel model) {
        uploading = true;

        ApiClient.buildUserIdentity().uploadImage(
                imageBitmap,
                AppTypes.ImageUsage.FullImage,
                null,
                null,
                cropObject,
                model,
                new ApiClient.ImageUploadCallback() {
                    @Override
                    public void onResult(final FileModel file) {
                        // Delete the temporary file.
                        new File(path).delete();

                        // A null result file leaves the lists unchanged, but uploading is still
                        // cleared below.
                        if (file != null) {
                            // Add the file to User object
                            FileModel temp = currentUser.findFileById(file.getId());

                            // If no file is found, this is a new file.
                            if (temp == null) {
                                // A profile upload replaces whatever held its order. The first
                                // file with that order is removed from currentUser's files and
                                // from profilePhotos, so each slot keeps one file. Each loop
                                // breaks after removing, which avoids
                                // ConcurrentModificationException.
                                if (file.getFileCategory() == AppTypes.GroupCategory.NONE) {
                                    // Delete the file that held this slot
                                    for (FileModel existing : currentUser.getFiles()) {
                                        // Only profile files are matched, since grid files can
                                        // carry the same order numbers.
                                        if (existing.getFileCategory() == AppTypes.GroupCategory.NONE &&
                                                existing.getOrder() == file.getOrder()) {
                                            currentUser.getFiles().remove(existing);
                                            break;
                                        }
                                    }
                                    // profilePhotos holds only profile files, so matching by order
                                    // alone is enough here.
                                    for (FileModel profileExisting : profilePhotos) {
                                        if (profileExisting.getOrder() == file.getOrder()) {
                                            profilePhotos.remove(profileExisting);
                                            break;
                                        }
                                    }
                                }
                                // sortFiles runs after the add so currentUser's files stay sorted.
                                currentUser.getFiles().add(file);
                                currentUser.sortFiles();

                                // Add the photo in the correct UI position.
                                if (file.getFileCategory() == AppTypes.GroupCategory.NONE) {
                                    // Save it
                                    insertByOrder(profilePhotos, file);

                                    // Display the photos
                                    buildProfileSlots();
                                } else if (file.getFileCategory() == AppTypes.GroupCategory.PRIVATE) {
                                    // Update Gridview
                                    privatePhotos.add(1, file);

                                    // The grid adapter is replaced rather than notified, keeping
                                    // the current selection mode. The new private photo was put at
                                    // index 1, right after the add entry, so it shows first.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            privatePhotosGrid.setAdapter(new PhotoGridAdapter(privatePhotos, ((PhotoGridAdapter) privatePhotosGrid.getAdapter()).isSelectionMode(), getLayoutInflater(), new PhotoGridAdapter.PhotoClickListener() {
                                                @Override
                                                public void onFileClick(FileModel file) {
                                                    if (file != null) {
                                                        showPhotoMenu(file);
                                                    } else {
                                                        showAddOptions(-1, true);
                                                    }
                                                }
                                            }));
                                        }
                                    });
                                } else {
                                    // Update Gridview
                                    momentPhotos.add(1, file);

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            momentsGrid.setAdapter(new PhotoGridAdapter(momentPhotos, ((PhotoGridAdapter) momentsGrid.getAdapter()).isSelectionMode(), getLayoutInflater(), new PhotoGridAdapter.PhotoClickListener() {
                                                @Override
                                                public void onFileClick(FileModel file) {
                                                    if (file != null) {
                                                        showPhotoMenu(file);
                                                    } else {
                                                        showAddOptions(-1, false);
                                                    }
                                                }
                                            }));
                                        }
                                    });
                                }
                            } else {
                                // Update fields
                                temp.setFullImage(file.getFullImage());
                                // A file the user already had only gets its new image paths; its
                                // place in the lists stays the same.
                                temp.setProfileImage(file.getProfileImage());

                                buildProfileSlots();
                            }
                            // Counts change for every successful result, so the headers are
                            // refreshed whichever branch ran.
                            updateHeaderTexts();
                        }

                        // Cleared after the lists are updated, so a pending leave returns a result
                        // that includes the upload.
                        uploading = false;

                        if (finishWhenDone) {
                            finishWithResult();
                        }
                    }

                    @Override
                    public void onComplete(String status) {
                    }

                    // Both error callbacks clean up the same way: temporary file deleted, upload
                    // flag cleared, pending leave carried out.
                    @Override
                    public void onError(int errorCode) {
                        new File(path).delete();
                        uploading = false;

                        if (finishWhenDone) {
                            finishWithResult();
                        }
                    }
                },
                new ApiClient.CodeCallback() {
                    @Override
                    public void onError(int errorCode) {
                        new File(path).delete();
                        uploading = false;

                        if (finishWhenDone) {
                            finishWithResult();
                        }
                    }
                });
    }

    /**
     * Returns resultCode to the caller and closes the activity.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        setResult(resultCode, intent);

        finish();
    }

    /**
     * Menu for an existing photo. Every photo gets edit and delete. Profile photos also get three
     * ways to put a new photo into the same slot; the upload then replaces the file with that
     * order in uploadEditedPhoto.
     */
    private void showPhotoMenu(final FileModel file) {
        ActionSheet sheet = new ActionSheet(this);
        ArrayList<String> items = new ArrayList<>();
        items.add("edit5");
        // Only profile files get the replace options, because only they have a fixed slot to
        // refill.
        if (file.getFileCategory() == AppTypes.GroupCategory.NONE) {
            items.add("photo_from_my_galary");
            items.add("photo_from_galary");
            items.add("take_a_photo");
        }
        items.add("delete11");

        sheet.show(items, "close14", new ActionSheet.ActionSheetListener() {
            @Override
            public void onItemSelected(String item) {
                // Deleting needs a confirm in the overlay. Only its second button deletes, and any
                // button closes the overlay.
                if (item.equals("delete11")) {
                    showTextOverlay(AppUtils.translate(AddPhotosActivity.this, "delete_photo_rusure"),
                            AppUtils.translate(AddPhotosActivity.this, "cancel13"),
                            AppUtils.translate(AddPhotosActivity.this, "ok53").toUpperCase(),
                            true, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (v.getId() == R.id.info_overlay_second_button) {
                                        deletePhoto(file);
                                    }

                                    hideOverlay(true);
                                }
                            });
                } else if (item.equals("edit5")) {
                    // The id is stored before the download starts, so the result from the upload
                    // screen is taken as an edit of this file.
                    editedFileId = file.getId();

                    editPhoto(file);
                }

                // Upload new photo to that slot
                if (item.equals("photo_from_galary")) {
                    // For a profile file the slot order is stored. Otherwise only the private flag
                    // is stored, though the menu shows these items only for profile files.
                    if (file.getFileCategory() == AppTypes.GroupCategory.NONE) {
                        uploadedOrder = file.getOrder();
                    } else {
                        isPrivate = file.getFileCategory() == AppTypes.GroupCategory.PRIVATE;
                    }

                    // The profile flag is true when a slot order is stored, and the private flag
                    // follows the file's category.
                    pickImageForEvent(null, null, false, false, uploadedOrder != -1,
                            file.getFileCategory() == AppTypes.GroupCategory.PRIVATE, null);
                } else if (item.equals("take_a_photo")) {
                    if (file.getFileCategory() == AppTypes.GroupCategory.NONE) {
                        uploadedOrder = file.getOrder();
                    } else {
                        isPrivate = file.getFileCategory() == AppTypes.GroupCategory.PRIVATE;
                    }
                    captureImageForEvent(null, null, false, false, uploadedOrder != -1,
                            file.getFileCategory() == AppTypes.GroupCategory.PRIVATE, null);
                } else if (item.equals("photo_from_my_galary")) {
                    if (file.getFileCategory() == AppTypes.GroupCategory.NONE) {
                        uploadedOrder = file.getOrder();
                    } else {
                        isPrivate = file.getFileCategory() == AppTypes.GroupCategory.PRIVATE;
                    }
                    openCustomGallery();
                }
            }


        });
    }

    /**
     * Deletes a file on the server and then from currentUser and the matching local list. For a
     * profile file the server may return a file for the freed slot, which is marked hidden and
     * inserted into profilePhotos by order. Errors show the network popup and leave everything
     * unchanged.
     */
    private void deletePhoto(final FileModel file) {
        ApiClient.buildUserIdentity().deleteImage(AddPhotosActivity.this, file.getId(), new ApiClient.FileCallback() {
            @Override
            public void onResult(FileModel fileModel) {
                // The file is removed from currentUser before the lists, so a rebuild or reload
                // sees it gone.
                currentUser.getFiles().remove(file);

                // Remove from the grid view
                if (file.getFileCategory() == AppTypes.GroupCategory.NONE) {
                    profilePhotos.remove(file);

                    // A returned file is put at the front of currentUser's files as well, and the
                    // rebuilt slots show it at its order.
                    if (fileModel != null) {
                        fileModel.setHidden(true);

                        // Insert the new file in the correct order.
                        insertByOrder(profilePhotos, fileModel);
                        currentUser.getFiles().add(0, fileModel);
                    }

                    // Display the photos
                    buildProfileSlots();
                }

                // Private files are taken out of the private list. Every other category goes
                // through the moments branch, where the adapter is notified on the UI thread.
                if (file.getFileCategory() == AppTypes.GroupCategory.PRIVATE) {
                    privatePhotos.remove(file);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((BaseAdapter) privatePhotosGrid.getAdapter()).notifyDataSetChanged();
                        }
                    });
                } else {
                    momentPhotos.remove(file);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((BaseAdapter) momentsGrid.getAdapter()).notifyDataSetChanged();
                        }
                    });
                }

                // The headers and result code change only after the server has confirmed the
                // delete.
                updateHeaderTexts();
                resultCode = RESULT_OK;
            }

            @Override
            public void onError(int i) {
                showNetworkErrorPopup();
            }
        });
    }

    /**
     * Edits a photo by downloading its full image and sending it back through the upload screen.
     * The result then comes to onActivityResult under request code 3, with editedFileId already
     * set by the menu.
     */
    private void editPhoto(final FileModel file) {
        // The full image path gets the media URL prefix before the URL is built. The other
        // arguments are passed to ImageUtils as they stand.
        final String url = ImageUtils.buildImageUrl(AppUtils.prefixWithMediaUrl(file.getFullImage()), 0, 0, AppTypes.MaskType.NO_MASK, 0, 100);

        VolleySingleton.getInstance(AddPhotosActivity.this).getImageLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean response) {
                // Only a call with a bitmap starts the upload screen. Volley can call first
                // without one while the download is still running.
                if (imageContainer.getBitmap() != null) {
                    FileUploadCategory category = new FileUploadCategory();
                    // The category is chosen in this order: an event id makes it EVENT, then a
                    // NONE file makes it PROFILE with id "0", and anything else becomes CATEGORY
                    // with the group code as its id.
                    if (file.getEventId() != null && !file.getEventId().isEmpty()) {
                        category.setType(FileUploadCategory.UploadType.EVENT);
                        category.setCategoryId(file.getEventId());
                    } else if (file.getFileCategory() == AppTypes.GroupCategory.NONE) {
                        category.setType(FileUploadCategory.UploadType.PROFILE);
                        category.setCategoryId("0");
                    } else {
                        category.setType(FileUploadCategory.UploadType.CATEGORY);
                        category.setCategoryId(String.valueOf(file.getFileCategory().getCode()));
                    }

                    if (file.getCompetitionId() != null && !file.getCompetitionId().isEmpty()) {
                        category.setCompetitionId(file.getCompetitionId());
                    }

                    // The description and private flag go along so the upload screen opens with
                    // the file's current values.
                    startImageUpload(imageContainer.getBitmap(), category, file.getDescription(), file.getFileCategory() == AppTypes.GroupCategory.PRIVATE);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                showNetworkErrorPopup();
            }
        }, 0, 0, ImageView.ScaleType.MATRIX);
    }

    /**
     * Writes the bitmap to a temporary file and opens the upload screen for it under request code
     * 3, marked as an edit. The file name is a random UUID in the app's external files folder.
     * onActivityResult or the upload callbacks delete the file later.
     */
    private void startImageUpload(Bitmap imageBitmap, FileUploadCategory category, String description, boolean isPrivate) {
        // Save the bitmap to a temporary file in order to recreate it
        String fullImagePath = getExternalFilesDir(null).getAbsolutePath() + "//" + UUID.randomUUID().toString() + ".bmp";

        File file = new File(fullImagePath);

        // A fresh UUID name is expected to be unused. If a file with that name exists, nothing is
        // written and the existing file is passed on.
        if (!file.exists()) {
            FileOutputStream os;

            try {
                os = new FileOutputStream(file);
                // The bitmap is written as PNG at quality 100. A failed write is only logged, and
                // the upload screen still starts with the path.
                imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                os.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }
        // Start the upload activity for the image
        Intent intent = new Intent(AddPhotosActivity.this, ImageUploadActivity.class);
        intent.putExtra("fullImagePath", fullImagePath);
        intent.putExtra("selectedCategory", category);
        // The profile flag comes from the category type, and the description goes along only when
        // the file has one.
        intent.putExtra("edit", true);
        intent.putExtra("isProfileImage", category.getType() == FileUploadCategory.UploadType.PROFILE);
        intent.putExtra("isPrivate", isPrivate);
        if (description != null) {
            intent.putExtra("description", description);
        }

        startActivityForResult(intent, 3);
    }

    /**
     * Downloads the image picked in the in-app gallery and sends it to the upload screen under
     * request code 3, the same as a new pick. The target stored in uploadedOrder and isPrivate
     * before the gallery opened decides whether it goes to a profile slot or a grid.
     */
    private void uploadGalleryImage(String photoPath) {
        final String url = ImageUtils.buildImageUrl(AppUtils.prefixWithMediaUrl(photoPath), 0, 0, AppTypes.MaskType.NO_MASK, 0, 100);

        VolleySingleton.getInstance(AddPhotosActivity.this).getImageLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean response) {
                // As in editPhoto, only a call that carries a bitmap goes on; the image is saved
                // to a random temporary file first.
                if (imageContainer.getBitmap() != null) {
                    // Save the bitmap to a temporary file in order to recreate it
                    String fullImagePath = getExternalFilesDir(null).getAbsolutePath() + "//" + UUID.randomUUID().toString() + ".bmp";

                    File file = new File(fullImagePath);

                    if (!file.exists()) {
                        FileOutputStream os;

                        try {
                            os = new FileOutputStream(file);
                            imageContainer.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, os);
                            os.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    Intent intent = new Intent(AddPhotosActivity.this, ImageUploadActivity.class);
                    // A stored slot order marks this as a profile image. Otherwise the private
                    // flag chooses between the two grids.
                    intent.putExtra("isProfileImage", uploadedOrder != -1);
                    intent.putExtra("isPrivate", isPrivate);
                    intent.putExtra("fullImagePath", fullImagePath);

                    FileUploadCategory category = new FileUploadCategory();
                    category.setCategoryId("0");
                    // The category id is always "0". Only the type differs: PROFILE for a slot
                    // target, CATEGORY for a grid.
                    category.setType(uploadedOrder == -1 ? FileUploadCategory.UploadType.CATEGORY : FileUploadCategory.UploadType.PROFILE);

                    intent.putExtra("selectedCategory", category);

                    startActivityForResult(intent, 3);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                showNetworkErrorPopup();
            }
        }, 0, 0, ImageView.ScaleType.MATRIX);
    }

    /**
     * Sends only a new crop for an existing file. The server returns a new profile image path,
     * which gets the media URL prefix and is stored on the file. Profile files rebuild the slots;
     * other files notify both grids, because the file could be in either.
     */
    private void updateCrop(ImageCropObject cropObject, final FileModel file) {
        // Send the new crop object to the server and get the new profile image
        ApiClient.buildUserIdentity().cropImage(AddPhotosActivity.this, cropObject, file.getId(), file.getDescription(), new ApiClient.ImageValueCallback() {
            @Override
            public void onResult(String path) {
                // Set the new image path;
                file.setProfileImage(AppUtils.prefixWithMediaUrl(path));

                if (file.getFileCategory() == AppTypes.GroupCategory.NONE) {
                    // Display the photos
                    buildProfileSlots();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((BaseAdapter) momentsGrid.getAdapter()).notifyDataSetChanged();
                        }
                    });

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The private grid has no adapter in the WHIPLR flavor, so it is
                            // checked before notifying.
                            if (privatePhotosGrid.getAdapter() != null)
                                ((BaseAdapter) privatePhotosGrid.getAdapter()).notifyDataSetChanged();
                        }
                    });
                }

            }

            @Override
            public void onError(int errorCode) {
                showNetworkErrorPopup();
            }
        }, null);
    }

    /**
     * Inserts before the first entry with a larger order, so files with equal orders stay in
     * arrival order. Inserting order 2 into orders [0, 2, 5] goes to index 2, giving [0, 2, 2, 5].
     * An empty list, or one with no larger order, appends. Entries must not be null, so it is only
     * used on profilePhotos after the grid add entries are placed.
     */
    private void insertByOrder(ArrayList<FileModel> allFiles, FileModel file) {
        boolean inserted = false;
        for (int i = 0; i < allFiles.size(); i++) {
            if (file.getOrder() < allFiles.get(i).getOrder()) {
                allFiles.add(i, file);
                inserted = true;
                break;
            }
        }
        // No larger order was found, so the file belongs at the end.
        if (!inserted) {
            allFiles.add(file);
        }
    }

    /**
     * Stores the pending target, edit id and result code under the keys onCreate reads back, so a
     * result that arrives after recreation still reaches the right slot.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the edited file id if edit has been started
        if (editedFileId != null) {
            savedInstanceState.putString("editedFileId", editedFileId);
        }

        // The result code is saved even when it is still 0, so a change made before recreation is
        // still returned.
        savedInstanceState.putInt("result", resultCode);
        savedInstanceState.putInt("uploadedOrder", uploadedOrder);
        savedInstanceState.putBoolean("isPrivate", isPrivate);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Rebuilds profilePhotos from the user's current files, sorted by
     * order.
     */
    private void reloadProfilePhotos() {
        // Clearing first keeps this a full rebuild, so files removed from currentUser do not
        // linger in the list.
        profilePhotos.clear();

        for (FileModel file : currentUser.getFiles()) {
            if (file.getFileCategory() == AppTypes.GroupCategory.NONE) {
                insertByOrder(profilePhotos, file);
            }
        }
    }

    /**
     * Back first closes an open action sheet. Only without one does it leave the screen, once a
     * running upload is done.
     */
    @Override
    public void onBackPressed() {
        View rootView = findViewById(R.id.root_view);
        // An open action sheet is found by the class-name tag it is looked up with in the root
        // view.
        ActionSheet actionSheet = (ActionSheet) rootView.findViewWithTag(ActionSheet.class.getName());

        if (actionSheet != null) {
            actionSheet.dismiss();
        } else if (uploading) {
            finishWhenDone = true;
        } else {
            setResult(resultCode, new Intent());
            super.onBackPressed();
        }
    }

    /**
     * Views of one profile slot, kept in photoSlots at the slot's current position. The shifted
     * flags record which way the current drag has already passed this slot.
     */
    private class PhotoSlot {
        RelativeLayout container;
        RelativeLayout dragLayout;
        ImageView imageView;
        TextView captionView;

        /**
         * Each flag is set once the pointer crosses the slot in that direction and blocks a repeat
         * slide. Crossing in the other direction clears it, and the end of a drag resets both.
         */
        boolean shiftedRight = false;
        boolean shiftedLeft = false;
    }
}
