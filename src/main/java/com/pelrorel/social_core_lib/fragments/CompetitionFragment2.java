/*
 * Shows a full-screen popup for one competition: it reads a Competition and an optional Event from
 * the fragment arguments, fills the name, image, prizes, dates, terms link and photo count, and
 * keeps a countdown text refreshed every second. The competition and event fields are set once in
 * onCreateView, and every helper after that reads them. Tapping upload runs eligibility checks,
 * then opens an action sheet that leads to the camera, the gallery or the photo editor. A camera
 * or gallery result goes to handleUploadResult, which builds a FileModel from the returned
 * Intent's extras. uploadPhoto then sends it and adds the server's model to the global user's file
 * list.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pelrorel.social_core_lib.activities.AddPhotosTabbedActivity;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.customviews.ActionSheet;
import com.pelrorel.social_core_lib.customviews.AutoResizeTextView;
import com.pelrorel.social_core_lib.customviews.MyTextView;
import com.pelrorel.social_core_lib.entities.Competition;
import com.pelrorel.social_core_lib.entities.Event;
import com.pelrorel.social_core_lib.entities.FileModel;
import com.pelrorel.social_core_lib.entities.FileUploadCategory;
import com.pelrorel.social_core_lib.entities.ImageCropObject;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * A popup fragment; its state lives in the view fields bound by initViews and in competition and
 * event, which are set in onCreateView.
 */
public class CompetitionFragment2 extends PopupFragment {

    private BaseActivity activity;
    private View rootView;
    private MyTextView timeLeft;
    private MyTextView compName;
    private MyTextView aboutText;
    private MyTextView datesText;
    private MyTextView closeButton;
    private TextView uploadButton;
    private MyTextView termsText;
    private ImageView competitionImage;
    private MyTextView thirdPrizeText;
    private ActionSheet actionSheet;
    private MyTextView secondPrizeText;
    private Competition competition;
    private MyTextView firstPrizeText;
    private Event event;
    private AutoResizeTextView photoCountText;
    private RelativeLayout rootLayout;

    /**
     * Set only in openCompetitionGallery, just before the back press, and read through
     * getLeavingForGallery; nothing here resets it to false.
     */
    boolean leavingForGallery = false;

    /**
     * Carries the recurring countdown ticks; onDestroyView clears every pending tick from it.
     */
    private final Handler countdownHandler = new Handler();


    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflating with a null parent means the layout params declared on the XML root are not
        // applied.
        rootView = inflater.inflate(R.layout.fragment_competition_active, null);
        // The host must be a BaseActivity; the cast throws otherwise, and the upload, overlay and
        // navigation calls below depend on it.
        activity = (BaseActivity) getActivity();

        // Must run before any code below, because every view field is still null until it binds
        // them.
        initViews();

        // Consume touches so they don't reach the views underneath
        rootLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The competition must be in the arguments, since the rest of this method reads it. The
        // event comes from the arguments if present, otherwise from the global events map by the
        // competition's event id. A null or empty id leaves event null, which switches setDates to
        // the EST display and skips the per-event upload checks.
        if (getArguments().containsKey("competition")) {

            competition = getArguments().getParcelable("competition");

            if (getArguments().containsKey("event")) {
                event = getArguments().getParcelable("event");
            }
            if (event == null && competition.getEventId() != null && !competition.getEventId().isEmpty()) {
                event = GlobalData.getGlobal().getEventsById().get(competition.getEventId());
            }
        }

        compName.setText(competition.getName());

        loadCompetitionImage();

        // This first call starts the countdown; from here on it re-posts itself.
        updateCountdown();
        setPrizeTexts();
        setDates();
        setTermsLink();
        setUploadButton();
        aboutText.setText(competition.getDescription());

        // Puts the count into the <$number$> placeholder of the translated text; a count of 3 puts
        // "3" in that spot.
        photoCountText.setText(AppUtils.translate(activity, "n_photos_comp").replace("<$number$>", String.valueOf(competition.countUserImages())));

        // Taps on the count text and the image only open the gallery when the user already has at
        // least one image; with zero, neither view gets a click listener.
        if (competition.countUserImages() > 0) {
            AppUtils.enableTouchFade(photoCountText);

            photoCountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCompetitionGallery();
                }
            });

            competitionImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCompetitionGallery();
                }
            });
        }


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing delegates to the activity's back handling rather than removing this
                // fragment directly.
                activity.onBackPressed();
            }
        });


        return rootView;
    }


    /**
     * Binds each view field from rootView, so it needs rootView inflated first. Re-binding the
     * same id simply overwrites the field with the same view.
     */
    public void initViews() {
        closeButton = (MyTextView) rootView.findViewById(R.id.close);
        aboutText = (MyTextView) rootView.findViewById(R.id.about_comp);
        closeButton = (MyTextView) rootView.findViewById(R.id.close);
        uploadButton = (TextView) rootView.findViewById(R.id.upload);
        competitionImage = (ImageView) rootView.findViewById(R.id.competitionImage);
        timeLeft = (MyTextView) rootView.findViewById(R.id.timeLeft);
        compName = (MyTextView) rootView.findViewById(R.id.compName);
        photoCountText = (AutoResizeTextView) rootView.findViewById(R.id.n_photos_comp);
        aboutText = (MyTextView) rootView.findViewById(R.id.about_comp);
        datesText = (MyTextView) rootView.findViewById(R.id.dates_comp);
        termsText = (MyTextView) rootView.findViewById(R.id.terms_conds);
        firstPrizeText = (MyTextView) rootView.findViewById(R.id.first_prize_text);
        secondPrizeText = (MyTextView) rootView.findViewById(R.id.second_prize_text);
        thirdPrizeText = (MyTextView) rootView.findViewById(R.id.third_prize_text);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.fragment_root);
    }

    public void setPrizeTexts() {

        // The prize strings are shown exactly as the Competition returns them.
        firstPrizeText.setText(competition.getFirstPlacePrice());
        secondPrizeText.setText(competition.getSecondPlacePrice());
        thirdPrizeText.setText(competition.getThirdPlacePrice());
    }


    /**
     * Asks for a JPG sized to the screen width with height 0 and quality 70, prefixed with the
     * media base URL. The same width is passed as the loader's max width, and errors are ignored,
     * so the view keeps its layout default.
     */
    public void loadCompetitionImage() {

        ImageUtils.ImageFormat format = ImageUtils.ImageFormat.JPG;


        String imageUrl = AppUtils.prefixWithMediaUrl(ImageUtils.getImageUrl(competition.getImageUrl(),
                AppUtils.getScreenSize(activity).x, 0, format, -1, 70));

        VolleySingleton.getInstance(activity).getImageLoader()
                .get(imageUrl, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                        // Volley's ImageLoader may call onResponse immediately with a null bitmap
                        // before the network result arrives, so only a real bitmap replaces the
                        // image.
                        if (response.getBitmap() != null) {
                            competitionImage.setImageBitmap(response.getBitmap());
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }, AppUtils.getScreenSize(activity).x, 0, ImageView.ScaleType.FIT_XY);
    }

    /**
     * Status 1 counts down to the start date and hides upload. Any other status counts down to the
     * end date and shows upload. Because this runs every tick, it resets the upload button's
     * visibility each second.
     */
    private void updateCountdown() {
        long millisLeft;
        if (competition.getStatus() == 1) {
            millisLeft = competition.getFromDate().getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
            uploadButton.setVisibility(View.GONE);
        } else {
            millisLeft = competition.getToDate().getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
            uploadButton.setVisibility(View.VISIBLE);
        }

        // A negative remainder stops the loop: the text is left as last written and no tick is
        // posted. For example, a start 90,000 ms away shows the formatted 90,000 ms, then about
        // 89,000 ms on the next tick.
        if (millisLeft >= 0) {
            String duration = AppUtils.formatDuration(millisLeft, activity);

            if (competition.getStatus() == 1) {
                timeLeft.setText(AppUtils.translate(activity, "starting_in").replace("<$time$>", duration).replace("<$competition$>", competition.getName()));
            } else {
                timeLeft.setText(AppUtils.translate(activity, "comp_happening").replace("<$time$>", duration).replace("<$competition$>", competition.getName()));
            }


            // Re-schedules itself every second until the target time passes. Each call reads the
            // current time again, so the text stays correct even if a tick runs late. Pending
            // ticks are removed when the view is destroyed.
            countdownHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCountdown();
                }
            }, 1000);
        }
    }

    private void setDates() {

        // The pattern gives day, short month name, year and 24-hour time. It uses the default
        // locale, so month names follow the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy HH:mm");

        // Without an event, both dates are shifted by the global NY offset and labelled "(EST)".
        // With an event, its UTC offset is used and no zone label is added.
        if (event == null) {
            // The end date is passed as epoch millis rather than a Date; SimpleDateFormat.format
            // accepts a Number as well and prints the same text.
            datesText.setText(sdf.format(competition.getFromDateWithOffset(GlobalData.getGlobal().getNyOffset()).getTime()) + " - " + sdf.format(competition.getToDateWithOffset(GlobalData.getGlobal().getNyOffset()).getTime().getTime()) + " (EST)");
        } else {
            datesText.setText(sdf.format(competition.getFromDateWithOffset((float) event.getUtcOffset()).getTime()) + " - " + sdf.format(competition.getToDateWithOffset((float) event.getUtcOffset()).getTime()));
        }
    }

    private void setTermsLink() {

        String fullText = AppUtils.translate(activity, "terms_conds3");
        SpannableString termsString = new SpannableString(fullText);

        // The movement method is required for a ClickableSpan inside a TextView to receive taps.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

        // Both spans cover 0 to the full length, so the entire translated text is one link in one
        // colour.
        termsString.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                // The URL is read at tap time and handed to whatever app handles ACTION_VIEW for
                // it.
                String url = competition.getTermsUrl();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);

            }
        }, 0, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.competition_page_text_lines)), 0, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsText.setText(termsString);
    }

    private void setUploadButton() {


        // Status 3 hides the button and never attaches a click listener.
        if (competition.getStatus() == 3) {
            uploadButton.setVisibility(View.GONE);
        } else {
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The checks run in order: an event with an empty location or a distance over
                    // 100 gives the not-around message, then an exhausted picture limit gives the
                    // no-more-photos message. Only when both pass does the action sheet open. With
                    // no event, both checks are skipped.
                    if (event != null && (event.getLocation().isEmpty() || event.getDistance() > 100)) {
                        activity.showTextOverlay(AppUtils.translate(activity, "not_around_event"),
                                AppUtils.translate(activity, "ok48"), null, true, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        activity.hideOverlay(true);
                                    }
                                });
                    } else if (event != null && !GlobalData.getInstance().getMySelf().canAddEventPicture(event.getEventId())) {

                        activity.showTextOverlay(AppUtils.translate(activity, "no_more_photos"), AppUtils.translate(activity, "ok").toUpperCase(), null, true, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.hideOverlay(true);
                            }
                        });
                    } else {
                        actionSheet = new ActionSheet(activity);

                        ArrayList<String> items = new ArrayList<>();
                        // These strings are compared literally in onItemSelected below, so any
                        // change must be made in both places.
                        items.add("phone_gallery2");
                        items.add("camera2");

                        // The edit option is offered only when the user already has at least one
                        // file in this event.
                        if (event != null && (GlobalData.getInstance().getMySelf().countFilesInEvent(event.getEventId())) > 0) {
                            items.add("edit7");
                        }

                        actionSheet.show(items, "close16", new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onItemSelected(String item) {


                                if (item.equals("camera2")) {
                                    // The limit is checked again at the moment of choice, so a
                                    // selection is refused with the limit message even after the
                                    // sheet was opened.
                                    if (event != null && !GlobalData.getInstance().getMySelf().canAddEventPicture(event.getEventId())) {
                                        activity.showTextOverlay(AppUtils.translate(activity, "limit_reached_event"), AppUtils.translate(activity, "ok"), null, true, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                activity.hideOverlay(true);
                                            }
                                        });
                                    } else {
                                        // The camera path always passes the competition, even when
                                        // an event is known.
                                        activity.captureImageForEvent(event, competition, false, true, false, false, new BaseActivity.ActivityResultCallback() {
                                            @Override
                                            public void onResult(int resultCode, Intent data) {
                                                if (resultCode == Activity.RESULT_OK) {
                                                    handleUploadResult(data);
                                                }
                                            }
                                        });
                                    }
                                } else if (item.equals("phone_gallery2")) {
                                    if (event != null && !GlobalData.getInstance().getMySelf().canAddEventPicture(event.getEventId())) {
                                        activity.showTextOverlay(AppUtils.translate(activity,
                                                "limit_reached_event"),
                                                AppUtils.translate(activity, "ok"), null, true, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        activity.hideOverlay(true);
                                                    }
                                                });
                                    } else {
                                        // The gallery path passes the competition only when there
                                        // is no event, and null otherwise.
                                        activity.pickImageForEvent(event, event == null ? competition : null, false, true, false, false, new BaseActivity.ActivityResultCallback() {
                                            @Override
                                            public void onResult(int resultCode, Intent data) {
                                                if (resultCode == Activity.RESULT_OK) {
                                                    // Only RESULT_OK reaches handleUploadResult; a
                                                    // cancelled pick does nothing.
                                                    handleUploadResult(data);
                                                }
                                            }
                                        });
                                    }
                                } else if (item.equals("edit7")) {
                                    // Opens the photo editor with no extras.
                                    Intent intent = new Intent(activity, AddPhotosTabbedActivity.class);
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                }
            });
        }
    }


    /**
     * Expects the extras selectedCategory, fullImagePath, imageCropObject, description and
     * competitionOn. selectedCategory must be present because its type is read straight away.
     */
    private void handleUploadResult(Intent data) {
        final FileModel file = new FileModel();

        FileUploadCategory category = data.getParcelableExtra("selectedCategory");

        // For PROFILE and CATEGORY the id string must be a decimal integer, or Integer.valueOf
        // throws; "4" becomes 4 and is mapped through GroupCategory.get. For EVENT the file gets
        // the EVENT category plus the id as its event id. Any other type leaves the category
        // unset.
        if (category.getType() == FileUploadCategory.UploadType.PROFILE ||
                category.getType() == FileUploadCategory.UploadType.CATEGORY) {
            file.setFileCategory(AppTypes.GroupCategory.get(Integer.valueOf(category.getCategoryId())));
        } else if (category.getType() == FileUploadCategory.UploadType.EVENT) {
            file.setFileCategory(AppTypes.GroupCategory.EVENT);
            file.setEventId(category.getCategoryId());
        }

        // The competition id is attached only when the extra is present and true; a missing extra
        // counts as false.
        boolean competitionOn = data.getBooleanExtra("competitionOn", false);

        if (competitionOn) {
            file.setCompetitionId(category.getCompetitionId());
        }

        final String path = data.getStringExtra("fullImagePath");
        final Bitmap bitmap;

        // A missing path gives a null bitmap, which is still passed on to the upload call.
        if (path != null) {
            bitmap = ImageUtils.decodeBitmap(path);
        } else {
            bitmap = null;
        }
        final ImageCropObject imageCropObject = data.getParcelableExtra("imageCropObject");
        if (imageCropObject != null) {
            file.setCropObject(imageCropObject);
        }

        file.setDescription(data.getStringExtra("description"));

        uploadPhoto(path, bitmap, imageCropObject, file);
    }

    /**
     * Every outcome deletes the local image when a path exists: a result callback, an upload error
     * or a code error. Both error callbacks also show the network error popup. The access hash
     * sent to onComplete is ignored.
     */
    private void uploadPhoto(final String path, Bitmap bitmap, ImageCropObject imageCropObject, final FileModel file) {
        ApiClient.buildUserIdentity().uploadImage(bitmap, AppTypes.ImageUsage.FullImage, null,
                null, imageCropObject, file, new ApiClient.ImageUploadCallback() {
                    @Override
                    public void onResult(FileModel fileModel) {
                        // The local image file is deleted on any result, even a null model.
                        if (path != null)
                            new File(path).delete();

                        if (fileModel != null) {
                            // The new model is appended and the list is then re-sorted, so the
                            // global file order holds after each upload.
                            GlobalData.getInstance().getMySelf().getFiles().add(fileModel);
                            GlobalData.getInstance().getMySelf().sortFiles();
                        }
                    }

                    @Override
                    public void onComplete(String accessHash) {
                    }

                    @Override
                    public void onError(int code) {
                        if (path != null)
                            new File(path).delete();
                        activity.showNetworkErrorPopup();

                    }
                }, new ApiClient.CodeCallback() {
                    @Override
                    public void onError(int errorCode) {
                        if (path != null)
                            new File(path).delete();
                        activity.showNetworkErrorPopup();
                    }
                });

    }

    /**
     * Passes the competition id and name to a new MainPageFragment. The flag is set before the
     * back press so it is already true while this popup is being closed. The activity is then
     * handed the new fragment.
     */
    private void openCompetitionGallery() {


        Bundle b = new Bundle();
        b.putString("competitionId", competition.getId());
        b.putString("competitionName", competition.getName());

        MainPageFragment fr = new MainPageFragment();
        fr.setArguments(b);


        leavingForGallery = true;
        activity.onBackPressed();
        activity.handleFragmentExit(fr, 2, null, false);
    }

    /**
     * Does nothing in this fragment.
     */
    @Override
    public void showPopup() {

    }

    /**
     * Does nothing in this fragment.
     */
    @Override
    public void dismissPopup() {

    }

    public boolean getLeavingForGallery() {
        return leavingForGallery;
    }

    /**
     * A null token removes every pending callback, so no countdown tick can run against views that
     * have been torn down.
     */
    @Override
    public void onDestroyView() {
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }


    /**
     * Returns true when it closed an open action sheet. Otherwise it tries to remove a child
     * ProfileFragment with a slide-out-right animation and returns whether one was removed.
     */
    @Override
    public boolean canOpen(Class cls) {
        boolean handled = true;

        if (actionSheet != null && actionSheet.isOpen()) {
            actionSheet.dismiss();
        } else {

            if (removeChildFragmentByClass(ProfileFragment.class, R.anim.slide_out_to_right)) {
                handled = true;
            } else {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * Does nothing here; camera and gallery results arrive instead through the
     * ActivityResultCallback given to captureImageForEvent and pickImageForEvent.
     */
    @Override
    public void onResult(Intent data) {

    }
}
