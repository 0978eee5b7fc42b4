/*
 * Offers two choices, a camera snapshot or a gallery pick, and hands the image result back to the
 * activity that started this one. onCreate restores a saved photo URI, reads the editing flag,
 * then binds views, sets texts and attaches click handlers in that order, because setTexts needs
 * both the bound views and the flag. The capture and pick helpers are inherited. Only a result
 * with request code 3 is passed back through setResult, and then the activity closes without
 * animation.
 */
package com.pelrorel.social_core_lib.activities;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelrorel.social_core_lib.utils.AppUtils;

/**
 * Lets the user take a snapshot or pick an image from the gallery and returns the result
 */
public class UploadImageChooseActivity extends BaseActivity implements View.OnClickListener {
    private TextView infoText;
    private TextView takeSnapshotButton;
    private TextView uploadFromGalleryButton;
    private TextView headerText;

    /**
     * Kept across recreation: onSaveInstanceState saves it under the mMakePhotoUri key, and
     * onCreate restores it.
     */
    Uri photoUri2;

    private final int takeSnapshotChoice = 1;
    private final int uploadGalleryChoice = 2;
    /**
     * The request code that onActivityResult treats as the finished image choice.
     */
    private final int uploadRequestCode = 3;
    private final int choiceFour = 4;

    private boolean isEditing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Load activity's layout
        setContentView(R.layout.activity_upload_image_choose);

        if(savedInstanceState != null && savedInstanceState.containsKey("mMakePhotoUri")){
            photoUri2 = Uri.parse(savedInstanceState.getString("mMakePhotoUri"));
        }

        Bundle bd = getIntent().getExtras();
        if(bd != null){
            // Only the presence of the key is checked, so an isEditing extra of false still turns
            // editing on.
            if(bd.containsKey("isEditing"))
                isEditing = true;
        }
        // Find views
        bindViews();
        // Apply texts
        setTexts();
        // Add touch feedback to the buttons
        enableTouchFeedback();

        takeSnapshotButton.setOnClickListener(this);
        uploadFromGalleryButton.setOnClickListener(this);
    }

    /**
     * Finds the text views of the layout
     */
    private void bindViews() {
        infoText = (TextView) findViewById(R.id.infoText);
        takeSnapshotButton = (TextView) findViewById(R.id.takeASnapshot);
        uploadFromGalleryButton = (TextView) findViewById(R.id.uploadFromGallery);
        headerText  = (TextView) findViewById(R.id.imageChooseHeader);
    }

    /**
     * Adds touch feedback to the buttons
     */
    private void enableTouchFeedback() {
        AppUtils.enableTouchFade(takeSnapshotButton);
        AppUtils.enableTouchFade(uploadFromGalleryButton);
    }

    /**
     * Sets the translated texts
     */
    private void setTexts() {
        // Editing shows the edit-profile header and prompt; otherwise the sign-up texts are used.
        if(!isEditing){
            infoText.setText(AppUtils.translate(this, "upload image pop up1"));
            headerText.setText(AppUtils.translate(this, "signup1"));
        }
        else{
            infoText.setText(AppUtils.translate(this, "upload image pop up"));
            headerText.setText(AppUtils.translate(this, "edit profile"));
        }

        takeSnapshotButton.setText(AppUtils.translate(this, "take_snapshot1"));
        uploadFromGalleryButton.setText(AppUtils.translate(this, "upload_from_gallery"));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.takeASnapshot) {
            // Both choices pass the same arguments to the inherited capture and pick helpers and
            // differ only in the image source.
            captureImageForEvent(null, null, true, false, true, false, null);
        } else if (id == R.id.uploadFromGallery) {
            pickImageForEvent(null, null, true, false, true, false, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // setResult forwards the same result code and data, including a cancel, to the caller;
        // other request codes are ignored.
        if(requestCode == uploadRequestCode){
            setResult(resultCode, data);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        if(photoUri2 != null)
            outState.putString("mMakePhotoUri", photoUri2.toString());
    }
}
