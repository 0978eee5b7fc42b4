/*
 * Shows a full-screen confirmation for one picked video or image before it is sent, then hands the
 * media to a SendListener and goes back. onCreateView reads the arguments and chooses the media
 * type. For a video it prepares a VideoView with a tap-to-play button; for an image it decodes,
 * downsizes and rotates the picture through loadScaledBitmap. The chosen type and the decoded
 * bitmap are kept in fields so that onClick can pass them on when Send is tapped. setSendListener
 * must be called before Send is tapped, because onClick calls the listener directly.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class SendMediaConfirmFragment extends PopupFragment implements View.OnClickListener
{
    RelativeLayout rootLayout;

    private BaseActivity activity;

    /**
     * Type codes compared in onClick. mediaType stays 0 when the arguments carry neither a video
     * nor an image, and Send then only goes back.
     */
    private int MEDIA_TYPE_VIDEO = 1;
    private int MEDIA_TYPE_IMAGE = 2;
    private int mediaType = 0;

    private SendListener sendListener;
    private MediaController mediaController;

    private TextView headerText;
    private TextView closeButton;
    private VideoView videoView;
    private ImageView imageView;
    private TextView sendButton;
    private TextView cancelButton;

    private ImageView playButton;

    private Bitmap mediaBitmap;

    /**
     * Set on the first Send tap so that repeated taps cannot deliver the media a second time.
     */
    private boolean sent = false;

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.send_media_confirm_layout, null);
        activity = (BaseActivity) getActivity();

        initViews();
        setClickListeners();

        // Consuming every touch on the root keeps taps from reaching whatever lies beneath this
        // fragment's layout.
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Arguments are required here. The header's ' <$username$>' placeholder, including its
        // leading space, is replaced by a space and the recipient name.
        if (getArguments().getString("send_to") != null) {
            headerText.setText(AppUtils.translate(getContext(), "send_to").replace(" <$username$>", " " + getArguments().getString("send_to")));
        }

        // A video argument takes precedence over an image argument if both are present.
        if (getArguments().getParcelable("media_video") != null) {

            mediaType = MEDIA_TYPE_VIDEO;
            Uri uri = getArguments().getParcelable("media_video");

            videoView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);

            this.mediaController = new MediaController(inflater.getContext());
            this.videoView.setVideoPath(uri.toString());
            this.videoView.setMediaController(this.mediaController);
            // Positions the video at 100 ms before the user starts it; the play button hides
            // itself once playback starts.
            this.videoView.seekTo(100);

            playButton.setVisibility(View.VISIBLE);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    videoView.start();
                    playButton.setVisibility(View.GONE);

                }
            });

        } else if (getArguments().getParcelable("media_image") != null) {

            mediaType = MEDIA_TYPE_IMAGE;
            Uri uri = getArguments().getParcelable("media_image");

            // May be null if the image cannot be opened or decoded, in which case the ImageView
            // shows nothing.
            mediaBitmap = loadScaledBitmap(uri);

            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);

            imageView.setImageBitmap(mediaBitmap);

        }

        return rootLayout;
    }


    @Override
    public void showPopup() {

    }

    @Override
    public boolean canOpen(Class aClass) {
        return false;
    }

    @Override
    public void onResult(Intent intent) {

    }

    @Override
    public void dismissPopup() {

    }

    @Override
    public void notifyChildFragments() {

    }

    public void initViews() {

        headerText = rootLayout.findViewById(R.id.header_text);
        closeButton = rootLayout.findViewById(R.id.close_media);
        videoView = rootLayout.findViewById(R.id.video_media);
        imageView = rootLayout.findViewById(R.id.image_media);
        sendButton = rootLayout.findViewById(R.id.send_media);
        cancelButton = rootLayout.findViewById(R.id.cancel_media);

        playButton = rootLayout.findViewById(R.id.play_confirm_video);


    }

    public void setClickListeners() {

        headerText.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        videoView.setOnClickListener(this);
        imageView.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Close and Cancel both just leave the screen. Clicks on the header, video or image views
        // also reach this method but match no branch.
        if (v.getId() == R.id.close_media) {

            activity.onBackPressed();

        } else if (v.getId() == R.id.cancel_media) {

            activity.onBackPressed();

        } else if (v.getId() == R.id.send_media) {

            if(!sent) {
                sent = true;

                // A video is sent by signalling only, since the listener receives no data. An
                // image is handed over as the already scaled and rotated bitmap.
                if (mediaType == MEDIA_TYPE_VIDEO) {
                    sendListener.onSend();
                } else if (mediaType == MEDIA_TYPE_IMAGE) {
                    sendListener.onSendBitmap(mediaBitmap);
                }

                activity.onBackPressed();

            }
        }

    }

    public void setSendListener(SendListener l) {
        sendListener = l;
    }


    /**
     * Decodes the image at uri in full and downsizes it so the longer side is at most 800 px. It
     * then rotates the result using the EXIF orientation or, failing that, the MediaStore
     * orientation column. Returns null when decoding fails.
     */
    public Bitmap loadScaledBitmap(Uri uri)
    {
        int width = 800;
        int height = 800;

        Bitmap bitmap = null;

        try
        {

            InputStream is = activity.getContentResolver().openInputStream(uri);
            // Decoding reads the whole image into memory; if it cannot be opened or decoded,
            // bitmap stays null and null is returned.
            bitmap = BitmapFactory.decodeStream(is);
            is.close();

        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (bitmap == null)
        {
            return null;
        }

        int newWidth;

        // Worked example: 2000x1000 gives newWidth 800. 1200x1600 gives 800 / (1600/1200) = 600,
        // which keeps the aspect ratio so the height comes out at 800. Images already within 800
        // keep their width.
        if(bitmap.getWidth() >= bitmap.getHeight()) {

            if(bitmap.getWidth() <= width) newWidth = bitmap.getWidth();
            else {
                newWidth = width;
            }

        } else {

            if(bitmap.getHeight() <= height) newWidth = bitmap.getWidth();
            else {
                newWidth = (int) (height / ((float) bitmap.getHeight() / (float) bitmap.getWidth()));
            }
        }



        // ScaledBitmap is given only the target width, so the resulting height follows from the
        // aspect ratio.
        Bitmap scaled = new ScaledBitmap(bitmap, newWidth).getBitmap();

        ExifInterface exif = null;
        try
        {
            // The URI path is read as a file path. When ExifInterface cannot open it, exif stays
            // null and the orientation is treated as undefined.
            String path = uri.getPath();
            exif = new ExifInterface(path);
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }


        Bitmap result;

        // An absent tag also yields ORIENTATION_UNDEFINED, which sends control to the MediaStore
        // lookup.
        int exifOrientation = exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED) : ExifInterface.ORIENTATION_UNDEFINED;

        if (exifOrientation != ExifInterface.ORIENTATION_UNDEFINED)
        {
            result = ImageUtils.rotateByOrientation(scaled, exifOrientation);
        }
        else
        {
            // Orientation was zero so we have a last straw by looking into the MediaStore DB
            String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
            Cursor cur = activity.getContentResolver().query(uri, orientationColumn, null, null, null);
            // -1 marks that no row was found. Together with 0 it means no rotation is applied and
            // the scaled bitmap is returned as is.
            int orientation = -1;
            if (cur != null && cur.moveToFirst())
            {
                orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
            }
            if (cur != null)
            {
                cur.close();
            }
            if (orientation != -1 && orientation != 0)
            {
                result = ImageUtils.rotateByDegrees(scaled, orientation);
            }
            else
            {
                result = scaled;
            }
        }

        return result;
    }


    /**
     * Receiver of the confirmed media: onSend is called for videos and onSendBitmap for images.
     */
    public interface SendListener {
        public void onSend();

        public void onSendBitmap(Bitmap bitmap);

    }

}
