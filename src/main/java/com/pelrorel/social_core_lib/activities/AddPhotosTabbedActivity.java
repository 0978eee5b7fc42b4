/*
 * Activity where the signed-in user manages their photos in three tabbed pages: profile, moments
 * and private. onCreate sorts the user's files into three ordered lists, and the page fragments
 * read those lists through the getters. Action sheets record the target (profile slot order,
 * private flag or file being edited) in fields, then start an image source. Results come back in
 * onActivityResult: request 4 turns a custom-gallery choice into an upload-screen launch, and
 * request 3 uploads a new file or saves a crop. The uploading and finishPending flags hold back
 * finishing until the upload callback runs.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.config.AppConfig;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.ActionSheet;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.FileUploadCategory;
import com.pelrorel.social_core_lib.entities.ImageCropObject;
import com.pelrorel.social_core_lib.entities.MySelf;
import com.pelrorel.social_core_lib.fragments.BaseFragment;
import com.pelrorel.social_core_lib.fragments.MomentsPhotosFragment;
import com.pelrorel.social_core_lib.fragments.PrivatePhotosFragment2;
import com.pelrorel.social_core_lib.fragments.ProfilePhotosFragment2;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;
import com.pelrorel.social_core_lib.utils.AppTypes.GroupCategory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class AddPhotosTabbedActivity extends BaseActivity implements View.OnClickListener {

    private TabLayout tabLayout;
    private final int tabCount = 4;

    private RelativeLayout backClickWrap;
    /**
     * profilePhotos has no placeholder, while momentsPhotos and privatePhotos start with a null
     * entry at index 0. Any count or insert position on those two lists must allow for it.
     */
    ArrayList<FileModel> profilePhotos = new ArrayList<FileModel>(),
            momentsPhotos = new ArrayList<FileModel>(),
            privatePhotos = new ArrayList<FileModel>();
    /**
     * Maps pager position (0 profile, 1 moments, 2 private) to the fragment the adapter created.
     * The refresh and notify helpers only touch pages that exist here.
     */
    private HashMap<Integer, Fragment> pageFragments = new HashMap<Integer, Fragment>();
    private MySelf mySelf = null;
    /**
     * Non-null only while an existing photo is being re-cropped in the upload screen.
     * onActivityResult uses it to choose edit over new upload, then clears it.
     */
    private String editingFileId = null;
    /**
     * Order of the profile slot being filled or replaced, or -1 when the new photo goes to moments
     * or private. It is saved in the instance state so it survives recreation while another
     * activity is open.
     */
    private int uploadedOrder = -1;
    private boolean uploadingPrivate = false;
    /**
     * uploading is true from the upload request until any of its callbacks. finishPending records
     * a back or close pressed during that time, so the callback can finish the activity.
     */
    private boolean uploading = false;
    private boolean finishPending = false;
    /**
     * Result returned to the caller. It changes to RESULT_OK after a delete, upload or fragment
     * call to setResultCode.
     */
    private int resultCode = RESULT_CANCELED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_photos_tabbed);

        // Restores the target saved in onSaveInstanceState. onActivityResult depends on these
        // values if the activity was recreated while the picker or upload screen was in front.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("uploadedOrder"))
                uploadedOrder = savedInstanceState.getInt("uploadedOrder");

            if (savedInstanceState.containsKey("isPrivate"))
                uploadingPrivate = savedInstanceState.getBoolean("isPrivate");
        }

        bindViews();
        setClickListeners();
        enableTouchFeedback();
        initOverlayViews();

        mySelf = GlobalData.getGlobal().getMySelf();
        // NONE goes to the profile list and PRIVATE to the private list. Every other category,
        // EVENT included, goes to moments. This loop runs before the null placeholders are added
        // because insertSorted calls getOrder on every element it passes.
        for (FileModel file : mySelf.getFiles()) {
            if (file.getFileCategory() == GroupCategory.NONE)
                insertSorted(profilePhotos, file);
            else if (file.getFileCategory() != GroupCategory.PRIVATE)
                insertSorted(momentsPhotos, file);
            else insertSorted(privatePhotos, file);
        }

        // index 0 of the moments and private lists holds a null placeholder entry
        momentsPhotos.add(0, null);
        privatePhotos.add(0, null);

        setupTabs();

        // The "toTab" extra preselects a page. It must run after setupTabs, because the tabs do
        // not exist before that.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("toTab")) {
                int pos = bundle.getInt("toTab");
                tabLayout.getTabAt(pos).select();
            }
        }
    }

    private void bindViews() {
        backClickWrap = (RelativeLayout) findViewById(R.id.backClickWrap);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
    }

    private void setClickListeners() {
        backClickWrap.setOnClickListener(this);
    }

    private void enableTouchFeedback() {
        AppUtils.enableTouchFade(backClickWrap);
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.backClickWrap) {
            finishWithResult();
        }
    }

    /**
     * Inserts before the first element with a strictly greater order, or appends when none is
     * greater or the list is empty. Equal orders keep their arrival order: inserting order 3 into
     * [1,3,5] gives [1,3,3(new),5]. Elements must not be null, since each one's getOrder is read.
     */
    private void insertSorted(ArrayList<FileModel> dest, FileModel file) {
        for (int i = 0; i < dest.size(); i++)
            if (file.getOrder() < dest.get(i).getOrder()) {
                dest.add(i, file);
                return;
            }
        dest.add(file);
    }

    /**
     * Creates three tabs, so the adapter's page count is 3. The page-change listener moves the tab
     * indicator when the user swipes, and the tab listener moves the pager when a tab is tapped.
     */
    private void setupTabs() {
        tabLayout.addTab(tabLayout.newTab().setText(AppUtils.translate(this, "profile_photos_tab")));
        tabLayout.addTab(tabLayout.newTab().setText(AppUtils.translate(this, "moments_photos_tab")));
        tabLayout.addTab(tabLayout.newTab().setText(AppUtils.translate(this, "private_photos_tab")));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * order is -1 when adding to moments or private, or the profile slot order otherwise. The
     * chosen order and private flag are stored only when a source is picked, so dismissing the
     * sheet leaves the previous target untouched.
     */
    public void showAddPhotoOptions(final int order, final boolean isPrivate) {
        if (isPrivate) {
            // Subtracts 1 for the null placeholder. A pending "tempFileId" entry still counts, so
            // with a limit of 10 and a list size of 11, 10 >= 10 blocks the add.
            int privatePhotosCount = privatePhotos.size() - 1;
            if (privatePhotosCount >= ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxPrivatePictures)) {
                showTextOverlay(AppUtils.translate(this, "privates_full").replace("<$privates_number$>", String.valueOf(ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxPrivatePictures))), "ok", null, true,  new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideOverlay(true);
                        return;
                    }
                });
                return;
            }
        }
        else
        {
            // The moments limit is checked only for non-profile adds. A profile-slot add (order !=
            // -1) skips every limit check here.
            if(order == -1) {

                int albumPhotosCount = momentsPhotos.size() - 1;

                if (albumPhotosCount >= ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxCategoryPictures)) {
                    showTextOverlay(AppUtils.translate(this, "moments_full").replace("<$moments_number$>", String.valueOf(ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxCategoryPictures))), AppUtils.translate(this, "ok"), null, true, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideOverlay(true);
                            return;
                        }
                    });
                    return;
                }
            }
        }

        ActionSheet actionSheet = new ActionSheet(this);
        ArrayList<String> options = new ArrayList<String>();
        options.add("take_from_custom_gallery");
        options.add("take_from_gallery");
        options.add("take_snapshot1");
        actionSheet.show(options, "close14", new ActionSheet.ActionSheetListener() {
            @Override
            public void onItemSelected(String value) {
                if(value.equals("take_from_gallery")) {
                    uploadedOrder = order;
                    uploadingPrivate = isPrivate;
                    // The fifth argument is true only when a profile slot was given.
                    pickImageForEvent(null, null, false, false, (order != -1), isPrivate, null);
                }
                else if (value.equals("take_snapshot1")) {

                    uploadedOrder = order;
                    uploadingPrivate = isPrivate;
                    captureImageForEvent(null, null, false, false, (order != -1), isPrivate, null);
                } else if (value.equals("take_from_custom_gallery")) {
                    uploadedOrder = order;
                    uploadingPrivate = isPrivate;
                    openCustomGallery();
                }
            }
        });
    }


    private void openCustomGallery() {
        Intent intent = new Intent(this, WhiplrGalleryActivity.class);
        intent.putExtra("addingProfilePhoto", true);
        startActivityForResult(intent, 4);
    }

    /**
     * The three replacement sources are offered only for profile photos. Moments and private
     * photos get view, edit and delete.
     */
    public void showPhotoMenu(final FileModel photo) {
        ActionSheet actionSheet = new ActionSheet(this);
        ArrayList<String> options = new ArrayList<String>();
        options.add("view_cat_pht_key");
        options.add("edit5");
        if ( photo.getFileCategory() == GroupCategory.NONE) {
            options.add("photo_from_my_galary");
            options.add("photo_from_galary");
            options.add("take_a_photo");
        }
        options.add("delete11");

        actionSheet.show(options, "close14", new ActionSheet.ActionSheetListener() {
            @Override
            public void onItemSelected(String value) {
                if (value.equals("delete11")) {
                    // Both buttons close the overlay. Only the second button (the upper-cased OK)
                    // deletes.
                    showTextOverlay(AppUtils.translate(AddPhotosTabbedActivity.this, "delete_photo_rusure"), AppUtils.translate(AddPhotosTabbedActivity.this, "cancel13"), AppUtils.translate(AddPhotosTabbedActivity.this, "ok53").toUpperCase(), true, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getId() == R.id.info_overlay_second_button)
                                deletePhoto(photo);

                            hideOverlay(true);
                        }
                    });
                } else if (value.equals("edit5")) {
                    // Set before the image loads so the later request-3 result is treated as an
                    // edit of this file, not a new upload.
                    editingFileId = photo.getId();
                    editPhoto(photo);
                }


                if (value.equals("photo_from_galary")) {
                    // Taking the photo's order makes the new upload fill and replace this profile
                    // slot. uploadPhoto then removes the old file that has the same order.
                    if (photo.getFileCategory() == GroupCategory.NONE)
                        uploadedOrder = photo.getOrder();
                    else uploadingPrivate = photo.getFileCategory() == GroupCategory.PRIVATE;

                    pickImageForEvent(null, null, false, false, (uploadedOrder != -1), photo.getFileCategory() == GroupCategory.PRIVATE, null);
                } else if (value.equals("take_a_photo")) {

                    if (photo.getFileCategory() == GroupCategory.NONE)
                        uploadedOrder = photo.getOrder();
                    else uploadingPrivate = photo.getFileCategory() == GroupCategory.PRIVATE;

                    captureImageForEvent(null, null, false, false, (uploadedOrder != -1), photo.getFileCategory() == GroupCategory.PRIVATE, null);
                } else if (value.equals("photo_from_my_galary")) {
                    if (photo.getFileCategory() == GroupCategory.NONE)
                        uploadedOrder = photo.getOrder();
                    else uploadingPrivate = photo.getFileCategory() == GroupCategory.PRIVATE;

                    openCustomGallery();
                }
                else if (value.equals("view_cat_pht_key")) {

                    openProfile(GlobalData.getInstance().getMySelf(),photo.getId());
                }
            }
        });
    }

    private void deletePhoto(final FileModel photo) {
        // On success the photo is dropped from the user's files. If the server sends back a
        // replacement, it becomes the profile picture.
        ApiClient.buildUserIdentity().deleteImage(AddPhotosTabbedActivity.this, photo.getId(), new ApiClient.FileCallback() {
            @Override
            public void onResult(FileModel replacement) {
                mySelf.getFiles().remove(photo);
                if (photo.getFileCategory() == GroupCategory.NONE) {

                    profilePhotos.remove(photo);
                    if (replacement != null) {
                        // The replacement is placed first in the user's files and its paths become
                        // the profile and full picture.
                        replacement.setHidden(true);
                        insertSorted(profilePhotos, replacement);
                        mySelf.getFiles().add(0, replacement);
                        mySelf.setProfilePicture(replacement.getPath());
                        mySelf.setFullPicture(replacement.getFullImage());
                    }

                    refreshProfileFragment();
                }

                // A profile photo also falls into the else branch. Removing it from momentsPhotos
                // then finds nothing, and the moments page is still refreshed.
                if (photo.getFileCategory() == GroupCategory.PRIVATE) {

                    privatePhotos.remove(photo);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshPrivateFragment();
                        }
                    });
                } else {

                    momentsPhotos.remove(photo);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshMomentsFragment();
                        }
                    });
                }

                // Marks a change so the caller receives RESULT_OK.
                resultCode = RESULT_OK;
            }

            @Override
            public void onError(int errorResId) {
                showNetworkErrorPopup();
            }
        });
    }

    private void editPhoto(final FileModel photo) {
        // Loads the stored full image so it can be re-cropped in the upload screen.
        String fullUrl = ImageUtils.buildImageUrl(
                AppUtils.prefixWithMediaUrl(photo.getFullImage()),
                0, 0, AppTypes.MaskType.NO_MASK, 0, 100);

        VolleySingleton.getInstance(this).getImageLoader().get(fullUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                // Volley may call onResponse first with a null bitmap when the image is not
                // cached, then again once it loads. The null check waits for the real bitmap.
                if (imageContainer.getBitmap() != null) {

                    FileUploadCategory selectedCategory = new FileUploadCategory();
                    // An event id takes precedence over category. Otherwise a NONE photo is a
                    // PROFILE upload with id "0", and anything else is a CATEGORY upload with the
                    // category code as id.
                    if (photo.getEventId() != null && !photo.getEventId().isEmpty()) {
                        selectedCategory.setType(FileUploadCategory.UploadType.EVENT);
                        selectedCategory.setCategoryId(photo.getEventId());
                    } else if (photo.getFileCategory() == GroupCategory.NONE) {
                        selectedCategory.setType(FileUploadCategory.UploadType.PROFILE);
                        selectedCategory.setCategoryId("0");
                    } else {
                        selectedCategory.setType(FileUploadCategory.UploadType.CATEGORY);
                        selectedCategory.setCategoryId(String.valueOf(photo.getFileCategory().getCode()));
                    }
                    if (photo.getCompetitionId() != null && !photo.getCompetitionId().isEmpty())
                        selectedCategory.setCompetitionId(photo.getCompetitionId());

                    launchImageUpload(imageContainer.getBitmap(), selectedCategory, photo.getDescription(), photo.getFileCategory() == GroupCategory.PRIVATE);
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                showNetworkErrorPopup();
            }
        }, 0, 0, ImageView.ScaleType.MATRIX);
    }

    /**
     * Writes the bitmap as PNG data to a new randomly named file in the app's external files
     * directory. It then opens the upload screen in edit mode with request code 3, so the result
     * returns to onActivityResult.
     */
    private void launchImageUpload(Bitmap bitmap, FileUploadCategory selectedCategory, String description, boolean isPrivate) {
        String fullImagePath = getExternalFilesDir(null).getAbsolutePath() +
                "//" + UUID.randomUUID().toString() + ".bmp";
        File file = new File(fullImagePath);
        if (!file.exists())
            try {
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        Intent intent = new Intent(this, ImageUploadActivity.class);
        intent.putExtra("fullImagePath", fullImagePath);
        intent.putExtra("selectedCategory", selectedCategory);
        intent.putExtra("edit", true);
        intent.putExtra("isProfileImage", selectedCategory.getType() == FileUploadCategory.UploadType.PROFILE);
        intent.putExtra("isPrivate", isPrivate);
        if (description != null)
            intent.putExtra("description", description);
        startActivityForResult(intent, 3);
    }

    /**
     * Each getter returns the live list, not a copy. Fragments see changes made here once they are
     * refreshed or their adapter is rebuilt.
     */
    public ArrayList<FileModel> getProfilePhotos() {
        return profilePhotos;
    }


    public ArrayList<FileModel> getMomentsPhotos() {
        return momentsPhotos;
    }

    public ArrayList<FileModel> getPrivatePhotos() {
        return privatePhotos;
    }

    /**
     * Lets fragments report changes they make, so the caller gets that result.
     */
    public void setResultCode(int rc) {
        resultCode = rc;
    }

    /**
     * Rebuilds the profile list from the user's current files. Only category NONE entries are
     * included, kept in order.
     */
    public void reloadProfilePhotos() {
        profilePhotos.clear();
        for (FileModel file : mySelf.getFiles()) {
            if (file.getFileCategory() == GroupCategory.NONE) {
                insertSorted(profilePhotos, file);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled result drops the pending target, whatever the request code. editingFileId
        // is cleared instead by the final else branch.
        if (resultCode == RESULT_CANCELED) {
            uploadedOrder = -1;
            uploadingPrivate = false;
        }

        if (requestCode == 3 && resultCode == RESULT_OK) {
            // The target is copied into locals and the fields are reset first, so a later menu
            // action starts clean while this result is handled.
            final int oldOrder = uploadedOrder;
            uploadedOrder = -1;
            final boolean oldPrivate = uploadingPrivate;
            uploadingPrivate = false;
            this.resultCode = RESULT_OK;

            FileUploadCategory selectedCategory = data.getParcelableExtra("selectedCategory");

            FileModel newFile = null;
            if (editingFileId == null) {
                newFile = new FileModel();
                // PROFILE and CATEGORY uploads take their category from the returned id, or
                // PRIVATE when a private add was pending. They keep the slot order. EVENT uploads
                // take the event id instead of an order.
                if (selectedCategory.getType() == FileUploadCategory.UploadType.PROFILE || selectedCategory.getType() == FileUploadCategory.UploadType.CATEGORY) {
                    if (!oldPrivate)
                        newFile.setFileCategory(GroupCategory.get(Integer.valueOf(selectedCategory.getCategoryId())));
                    else newFile.setFileCategory(GroupCategory.PRIVATE);

                    newFile.setOrder(oldOrder);
                } else if (selectedCategory.getType() == FileUploadCategory.UploadType.EVENT) {
                    newFile.setFileCategory(GroupCategory.EVENT);
                    newFile.setEventId(selectedCategory.getCategoryId());
                }

                if (data.getBooleanExtra("competitionOn", false))
                    newFile.setCompetitionId(selectedCategory.getCompetitionId());


                // placeholder entry shown until the upload finishes
                if (newFile.getFileCategory() != GroupCategory.NONE) {
                    FileModel tmpFile = new FileModel();
                    tmpFile.setId("tempFileId");
                    tmpFile.setFileCategory(newFile.getFileCategory());

                    if (newFile.getFileCategory() == GroupCategory.PRIVATE) {
                        privatePhotos.add(1, tmpFile);
                        notifyPrivateInserted();
                    } else {
                        momentsPhotos.add(1, tmpFile);
                        notifyMomentsInserted();
                    }
                }
            } else newFile = mySelf.findFileById(editingFileId);

            String fullImagePath = data.getStringExtra("fullImagePath");
            Bitmap uploadedImage = fullImagePath != null ? ImageUtils.loadBitmap(fullImagePath) : null;
            ImageCropObject cropObject = (ImageCropObject) data.getParcelableExtra("imageCropObject");
            if (cropObject != null) {
                newFile.setCropObject(cropObject);
            }
            newFile.setDescription(data.getStringExtra("description"));

            // A new upload needs both the decoded image and a crop. Filling a profile slot may
            // first free space by dropping a declined photo. An edit with a crop only sends the
            // crop, then deletes the local copy.
            if (editingFileId == null && uploadedImage != null && cropObject != null) {
                if (oldOrder != -1)
                    removeDeclinedPhoto();
                uploadPhoto(fullImagePath, uploadedImage, cropObject, newFile);
            } else if (editingFileId != null && cropObject != null) {
                saveCrop(cropObject, newFile);
                if (fullImagePath != null)
                    new File(fullImagePath).delete();
            }

            editingFileId = null;
        }
        else if (requestCode == 4 && resultCode == RESULT_OK) {
            // Only the first selected image is used.
            String[] images = data.getStringArrayExtra("selectedImages");
            if (images != null && images.length > 0) {
                uploadFromGallery(images[0]);
            }

        }
        else editingFileId = null;
    }

    /**
     * Setting uploading makes finishWithResult wait until one of the callbacks below has run. The
     * local file is deleted on every path.
     */
    private void uploadPhoto(final String fullImagePath, final Bitmap uploadedImage, final ImageCropObject cropObject, final FileModel newFile) {
        uploading = true;
        ApiClient.buildUserIdentity().uploadImage(uploadedImage, AppTypes.ImageUsage.FullImage, null, null,
                cropObject, newFile, new ApiClient.ImageUploadCallback() {
                    @Override
                    public void onResult(final FileModel file) {
                        new File(fullImagePath).delete();
                        if (file != null) {
                            // A file id already in the user's files means the server updated an
                            // existing entry. Only its image URLs are copied across.
                            FileModel existingFile = mySelf.findFileById(file.getId());
                            if (existingFile == null) {
                                if (file.getFileCategory() == GroupCategory.NONE) {
                                    // A new profile photo replaces whatever file held the same
                                    // order, in both the user's files and the profile list. The
                                    // break right after each remove ends the for-each before it
                                    // advances, which would otherwise throw
                                    // ConcurrentModificationException.
                                    for (FileModel currFile : mySelf.getFiles())
                                        if (currFile.getFileCategory() == GroupCategory.NONE) {
                                            if (currFile.getOrder() == file.getOrder()) {
                                                mySelf.getFiles().remove(currFile);
                                                break;
                                            }
                                        }

                                    for (FileModel currFile : profilePhotos)
                                        if (currFile.getOrder() == file.getOrder()) {
                                            profilePhotos.remove(currFile);
                                            break;
                                        }
                                }
                                mySelf.getFiles().add(file);

                                mySelf.sortFiles();

                                if (file.getFileCategory() == GroupCategory.NONE) {
                                    insertSorted(profilePhotos, file);
                                    refreshProfileFragment();
                                } else if (file.getFileCategory() == GroupCategory.PRIVATE) {
                                    // Swaps the "tempFileId" placeholder for the real file at the
                                    // same position, just after the null entry.
                                    removeTempFile(privatePhotos);
                                    privatePhotos.add(1, file);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyPrivateInserted();
                                        }
                                    });
                                } else {
                                    removeTempFile(momentsPhotos);
                                    momentsPhotos.add(1, file);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyMomentsInserted();
                                        }
                                    });
                                }
                            } else {
                                existingFile.setFullImage(file.getFullImage());
                                existingFile.setProfileImage(file.getProfileImage());
                                refreshProfileFragment();
                            }
                        }

                        // Each callback clears the flag and completes a finish requested while the
                        // upload ran.
                        uploading = false;
                        if (finishPending)
                            finishWithResult();
                    }

                    @Override
                    public void onComplete(String id) {

                    }

                    @Override
                    public void onError(int i) {
                        new File(fullImagePath).delete();
                        uploading = false;
                        if (finishPending)
                            finishWithResult();
                    }
                }, new ApiClient.CodeCallback() {
                    @Override
                    public void onError(int errorResId) {
                        new File(fullImagePath).delete();
                        uploading = false;
                        if (finishPending)
                            finishWithResult();
                    }
                });
    }


    /**
     * mImageUri is a media path that gets the media URL prefix, so custom-gallery picks are
     * fetched from the server before upload.
     */
    private void uploadFromGallery(final String mImageUri) {
        String fullUrl = ImageUtils.buildImageUrl(
                AppUtils.prefixWithMediaUrl(mImageUri),
                0, 0, AppTypes.MaskType.NO_MASK, 0, 100);

        VolleySingleton.getInstance(this).getImageLoader().get(fullUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                // Skips Volley's immediate null-bitmap call, as in editPhoto.
                if (imageContainer.getBitmap() != null) {

                    String fullImagePath = getExternalFilesDir(null).getAbsolutePath() +
                            "//" + UUID.randomUUID().toString() + ".bmp";
                    File file = new File(fullImagePath);
                    if (!file.exists())
                        try {
                            FileOutputStream out = new FileOutputStream(file);
                            imageContainer.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    Intent intent = new Intent(AddPhotosTabbedActivity.this, ImageUploadActivity.class);
                    // A profile slot pending (uploadedOrder != -1) makes this a PROFILE upload.
                    // Otherwise it is a CATEGORY upload with id "0". onActivityResult later maps
                    // that id and adds the private flag.
                    intent.putExtra("isProfileImage", uploadedOrder != -1);
                    intent.putExtra("isPrivate", uploadingPrivate);
                    intent.putExtra("fullImagePath", fullImagePath);

                    FileUploadCategory category = new FileUploadCategory();
                    category.setCategoryId("0");
                    category.setType(uploadedOrder == -1 ? FileUploadCategory.UploadType.CATEGORY : FileUploadCategory.UploadType.PROFILE);
                    intent.putExtra("selectedCategory", category);

                    startActivityForResult(intent, 3);
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                showNetworkErrorPopup();
            }
        }, 0, 0, ImageView.ScaleType.MATRIX);
    }

    /**
     * Acts only when the profile list has reached the maxProfilePictures limit. It removes the
     * first DECLINED photo from the list and from the user's files to make room. With a limit of 6
     * and six photos, one of them declined, the list drops to 5. The return right after the
     * removal ends the loop before the iterator advances.
     */
    private void removeDeclinedPhoto() {
        if (profilePhotos.size() >= ConfigManager.getInstance().getConfig().getLimits().get(AppConfig.Keys.Limits.maxProfilePictures))
            for (FileModel icon : profilePhotos) {
                if (icon.getStatus() == AppTypes.ModerationStatus.DECLINED) {
                    profilePhotos.remove(icon);

                    for (FileModel current : GlobalData.getGlobal().getMySelf().getFiles()) {
                        if (current.getId().equals(icon.getId())) {
                            GlobalData.getGlobal().getMySelf().getFiles().remove(current);
                            break;
                        }
                    }

                    return;
                }
            }
    }

    /**
     * Each cast relies on the position-to-class mapping in TabPagerAdapter.getItem. A page not yet
     * created is skipped, and it reads the lists when it is built.
     */
    private void refreshProfileFragment() {
        if (pageFragments.containsKey(0))
            ((ProfilePhotosFragment2) pageFragments.get(0)).refresh();
    }

    private void refreshMomentsFragment() {
        if (pageFragments.containsKey(1))
            ((MomentsPhotosFragment) pageFragments.get(1)).refresh();
    }

    private void refreshPrivateFragment() {
        if (pageFragments.containsKey(2))
            ((PrivatePhotosFragment2) pageFragments.get(2)).refresh();
    }

    /**
     * Skips the null placeholder and removes only the first "tempFileId" entry. Returning at once
     * avoids advancing the for-each after the removal.
     */
    private void removeTempFile(ArrayList<FileModel> dest) {
        for(FileModel file : dest)
            if (file != null && file.getId().equals("tempFileId")) {
                dest.remove(file);
                return;
            }

    }

    /**
     * Unlike refresh, setupAdapter rebuilds the page's adapter, which these callers use after an
     * insert.
     */
    private void notifyMomentsInserted() {
        if (pageFragments.containsKey(1))
            ((MomentsPhotosFragment)pageFragments.get(1)).setupAdapter();
    }

    private void notifyPrivateInserted() {
        if (pageFragments.containsKey(2))
            ((PrivatePhotosFragment2) pageFragments.get(2)).setupAdapter();
    }

    private void saveCrop(ImageCropObject cropObject, final FileModel photo) {
        ApiClient.buildUserIdentity().cropImage(this, cropObject, photo.getId(),
                photo.getDescription(), new ApiClient.ImageValueCallback() {
                    @Override
                    public void onResult(String fullImage) {
                        // Only the profile image URL is updated from the crop response.
                        photo.setProfileImage(AppUtils.prefixWithMediaUrl(fullImage));

                        if (photo.getFileCategory() == GroupCategory.NONE)
                            refreshProfileFragment();
                        else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshMomentsFragment();
                                }
                            });
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshPrivateFragment();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(int i) {
                        showNetworkErrorPopup();
                    }
                }, null);

    }

    @Override
    public void onBackPressed() {
        // An open overlay takes the back press first. Only when none is shown does back close the
        // activity.
        if (!dismissTopOverlay(true))
            finishWithResult();
    }

    private void finishWithResult() {
        // While an upload runs, the finish waits for its callback.
        if (uploading) {
            finishPending = true;
            return;
        }

        // The intent carries no extras. The caller learns only whether anything changed.
        Intent intent =  new Intent();
        setResult(resultCode, intent);

        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Same keys onCreate reads back, so the pending target survives recreation.
        outState.putInt("uploadedOrder", uploadedOrder);
        outState.putBoolean("isPrivate", uploadingPrivate);
        super.onSaveInstanceState(outState);
    }

    /**
     * Creates pages 0 to 2 and records each in pageFragments. FragmentStatePagerAdapter may call
     * getItem again for a page it destroyed, and the map entry is then overwritten with the new
     * fragment.
     */
    public class TabPagerAdapter extends FragmentStatePagerAdapter {
        int pageCount;

        public TabPagerAdapter(FragmentManager fm, int pc) {
            super(fm);
            pageCount = pc;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0-2 return null. The count comes from the tab count, which is 3,
            // so they are not requested.
            BaseFragment page = null;
            switch (position) {
                case 0:
                    page = new ProfilePhotosFragment2();
                    pageFragments.put(position, page);
                    break;
                case 1:
                    page = new MomentsPhotosFragment();
                    pageFragments.put(position, page);
                    break;
                case 2:
                    page = new PrivatePhotosFragment2();
                    pageFragments.put(position, page);
                    break;

            }
            return page;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }
}
