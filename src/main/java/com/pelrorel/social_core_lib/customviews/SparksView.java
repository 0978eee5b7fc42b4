/*
 * Shows a panel of spark buttons for the current correspondent and sends the spark the user taps.
 * `init` inflates the panel once, shows a one-time hint, and after layout lays the allowed spark
 * types out in staggered rows. A tap checks the user's status and credit held in `GlobalData`,
 * buys the spark through `ApiClient`, and on success plays its `AnimationOverlay`. The listener
 * from `show` is told when a spark is sent and when it ends. `sending`, `pendingSpark` and
 * `shownPoints` are shared between the tap, overlay and point-counter callbacks.
 */
package com.pelrorel.social_core_lib.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.entities.AnimationOverlay;
import com.pelrorel.resources.R;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.GiftsMainActivity;
import com.pelrorel.social_core_lib.api.ApiClient;
import com.pelrorel.social_core_lib.chatutils.ChatMessage;
import com.pelrorel.social_core_lib.entities.StatusFlagsItem;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.products.Product;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;

import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

/**
 * The hosting context must be an Activity that is also a `BaseActivity`, because the panel casts
 * it to both for inflating, popups and starting activities.
 */
public class SparksView extends RelativeLayout {

    /**
     * `onSparkSent` is called once a purchase succeeds, just before the overlay plays.
     * `onSparkFinished` is called when that overlay finishes or when `stopSpark` cuts it short.
     */
    public interface ChatMessageListener {

        public void onSparkSent(ChatMessage message);

        public void onSparkFinished(ChatMessage message);

    }

    /**
     * Set this before `init`'s posted layout runs, because every overlay is built with it. Also
     * set it before any tap, because its user id goes into the purchase and the message.
     */
    private WPRFetisher correspondent;
    private TextView headerText;
    private TextView pointsText;
    private TextView buyMoreView;
    private RelativeLayout backClickWrap;


    private final int evenRowColumns = 2;
    private final int oddRowColumns = 3;

    /**
     * Set to true by `playSpark` and back to false by the overlay's finish callback or by
     * `stopSpark`.
     */
    private boolean sending = false;

    public void setCorrespondent(WPRFetisher correspondent) {
        this.correspondent = correspondent;
    }

    public WPRFetisher getCorrespondent() {
        return correspondent;
    }

    /**
     * Holds the overlay now playing, so `stopSpark` can stop it. It is cleared when that overlay
     * finishes.
     */
    private AnimationOverlay pendingSpark = null;

    public SparksView(Context context) {
        super(context);
    }

    /**
     * Kept across show and hide, so each count starts from the last value displayed rather than
     * from zero.
     */
    private int shownPoints = 0;
    private final int firstColumn = 1;
    ChatMessageListener listener = null;
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Signed amount added per tick. It is shared with the runnable that `animatePoints` posts.
     */
    int pointsStep = 0;

    public void init() {

        // `headerText` is only null before the first inflation, so repeated `show` calls reuse the
        // same panel and listeners.
        if (headerText == null) {
            final RelativeLayout layout = (RelativeLayout) ((Activity) getContext()).getLayoutInflater().inflate(R.layout.sparks_view, null);
            addView(layout);

            final RelativeLayout sparksContainer = (RelativeLayout) layout.findViewById(R.id.sparksContainer);
            headerText = (TextView) layout.findViewById(R.id.sparks_header);
            headerText.setText(AppUtils.getString(getContext(), "sparks_are"));

            pointsText = (TextView) layout.findViewById(R.id.pointsNum);

            buyMoreView = (TextView) layout.findViewById(R.id.buyMore);

            backClickWrap = (RelativeLayout) layout.findViewById(R.id.backClickWrap);


            showFirstTimeHint(layout);

            // Posted so that it runs after layout, when the container's width and height are
            // known.
            post(new Runnable() {
                @Override
                public void run() {

                    ((RelativeLayout.LayoutParams) sparksContainer.getLayoutParams()).width = RelativeLayout.LayoutParams.WRAP_CONTENT;

                    // An unset entry comes back as its own key; then every spark type is shown
                    final String availableSparks = AppUtils.getString(getContext(), "available_sparks");
                    int sparksCount = 0;
                    String[] split = null;
                    if (availableSparks.equals("available_sparks")) {
                        sparksCount = AppTypes.PropType.values().length;
                    } else {
                        // Each comma-separated entry must parse as an integer type code, since it
                        // is later compared with `Integer.valueOf`.
                        split = availableSparks.split(",");
                        sparksCount = split.length;
                    }
                    // Rows alternate between 2 and 3 sparks
                    final int rowsCount = sparksCount / 5 * 2 + (sparksCount % 5 == 0 && sparksCount > 0 ? 0 : sparksCount % 5 <= 2 ? 1 : 2);

                    sparksContainer.measure(0, 0);
                    // Size comes from the width first. A 400 px wide container gives
                    // 400*0.28/0.8413 ≈ 133. The next line may lower it so that all rows fit the
                    // height.
                    int size = (int) (sparksContainer.getWidth() * 0.28 / 0.8413461538461539);
                    // `getHeight()/rowsCount` is integer division before dividing by 0.865. For
                    // example, 300/3 = 100 gives 100/0.865 ≈ 115, and that replaces 133.
                    int heightLimitedSize = (int) (sparksContainer.getHeight() / rowsCount / 0.865);
                    if (heightLimitedSize <= size) {
                        size = heightLimitedSize;
                    }
                    // For size 133, itemWidth is 111 and the gap between items is 111/6 = 18.
                    int itemWidth = (int) (size * 0.8413461538461539);
                    int margin = itemWidth / 6;

                    int currColumn = 0;
                    int currRow = 0;
                    // Buttons are placed in enum order, not in the order of the configured list.
                    // Types whose code is not listed are skipped.
                    for (final AppTypes.PropType p : AppTypes.PropType.values()) {
                        boolean exists = split == null;
                        if (split != null) {
                            for (int i = 0; i < split.length; i++) {
                                if (Integer.valueOf(split[i].trim()) == p.getCode()) {
                                    exists = true;
                                    break;
                                }
                            }
                        }
                        if (!exists) {
                            continue;
                        }
                        final ImageView spark = new ImageView(getContext());
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, size);
                        final AnimationOverlay overlay = new AnimationOverlay(getContext(), p, 0, correspondent);
                        spark.setImageResource(overlay.getSparkResId());
                        int currRowColumns = currRow % 2 == 0 ? evenRowColumns : oddRowColumns;
                        // Rows of two are shifted by half a cell
                        int leftMargin = currRowColumns == evenRowColumns ? margin / 2 + itemWidth / 2 : 0;
                        if (currColumn != 0) {
                            leftMargin += (margin + itemWidth) * currColumn;
                        }
                        // Each row moves down by only 85% of the item height, so neighbouring rows
                        // overlap and the staggered items interlock.
                        params.setMargins(leftMargin, (int) (currRow * (size * 0.85)), 0, 0);
                        spark.setLayoutParams(params);
                        spark.setOnTouchListener(new OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Acts only on the initial press, and only when it lands inside
                                // the button.
                                if (event.getAction() == MotionEvent.ACTION_DOWN && AppUtils.isInBounds(event.getX(), event.getY(), v.getWidth(), v.getHeight())) {
                                    final int credit = GlobalData.getInstance().getMySelf().getCredit();

                                    // A FREE user needs at least one credit. If they have none,
                                    // they get popup 5 and nothing is bought.
                                    if (GlobalData.getInstance().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE && credit - 1 < 0) {
                                        ((BaseActivity) getContext()).showDekadomPopup(5);
                                    } else {

                                        com.pelrorel.social_core_lib.activities.BaseActivity activity = (com.pelrorel.social_core_lib.activities.BaseActivity) getContext();
                                        // This is reached for a non-FREE user. Zero credit shows
                                        // popup 11 and is logged instead of buying.
                                        if (credit == 0) {
                                            ((BaseActivity) getContext()).showDekadomPopup(11);
                                            AppUtils.logEvent(activity, "Gift no points popup");
                                        } else {

                                            // A fresh id for each tap. The same id is passed to
                                            // `playSpark` and becomes part of the chat message,
                                            // linking the message to this purchase.
                                            final String purchaseId = UUID.randomUUID().toString();

                                            // A failed purchase does nothing: no points update, no
                                            // animation and no listener call.
                                            ApiClient.getInstance().purchaseProduct(getContext(), getCorrespondent().getUserId(), Product.ProductType.SPARK, overlay.getAnimationType().getCode(), purchaseId, new ApiClient.ConnectCallback() {

                                                @Override
                                                public void onComplete() {

                                                    // The counter is started before the overlay, so the
                                                    // reduced balance shows while the panel fades out.
                                                    animatePoints();
                                                    playSpark(overlay, purchaseId);

                                                }

                                                @Override
                                                public void onError(int errorCode) {

                                                }
                                            });

                                        }
                                    }

                                    // The press is consumed only while the panel is visible. Every
                                    // other event returns false below.
                                    return getVisibility() == View.VISIBLE;

                                }
                                return false;
                            }
                        });
                        sparksContainer.addView(spark);

                        currColumn++;
                        // Moving to a new row resets the column, and the next row's parity picks
                        // whether it holds 2 or 3 items.
                        if (currColumn == currRowColumns) {
                            currRow++;
                            currColumn = 0;
                        }
                    }
                }
            });


            AppUtils.setPressEffect(backClickWrap);
            backClickWrap.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
            AppUtils.setPressEffect(buyMoreView);
            buyMoreView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored while an overlay is visible.
                    if (!BaseOverlayLayout.isVisible) {
                        // FREE users get popup 121 instead of the gifts screen. Others open it
                        // with request code 9.
                        if (GlobalData.getInstance().getMySelf().getDekadomStatus() == WPRFetisher.DekadomStatus.FREE) {
                            ((com.pelrorel.social_core_lib.activities.BaseActivity) getContext()).showDekadomPopup(121);
                        } else {
                            Intent ni = new Intent(getContext(), GiftsMainActivity.class);
                            ((Activity) getContext()).startActivityForResult(ni, 9);
                        }
                    }
                }
            });
        }

    }

    /**
     * Shown only to non-FREE users whose status flags lack the first-time key. The key is added at
     * once below, so the hint appears once.
     */
    private void showFirstTimeHint(RelativeLayout layout) {
        if (GlobalData.getInstance().getMySelf().getDekadomStatus() != WPRFetisher.DekadomStatus.FREE && !GlobalData.getInstance().getMySelf().getStatusFlags().getFlags().containsKey("firstTimeSparksPressedKey")) {

            final RelativeLayout sparkHint = (RelativeLayout) ((Activity) getContext()).getLayoutInflater().inflate(R.layout.spark_first, null);
            // Inflated without a parent, the hint gets its full-panel size here.
            layout.addView(sparkHint, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            // Returning true swallows every touch, so the spark buttons under the hint can't be
            // pressed until it is dismissed.
            sparkHint.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // These lookups search the whole panel, which now contains the hint's views.
            TextView secondMessage = (TextView) layout.findViewById(R.id.text2);
            secondMessage.setText(AppUtils.getColoredText(getContext(), R.color.red, "first_spark_text"));
            TextView proceedView = (TextView) layout.findViewById(R.id.proceed);
            AppUtils.setPressEffect(proceedView);
            proceedView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimation disappearingAnimation = new AlphaAnimation(1, 0.0f);
                    disappearingAnimation.setDuration(500);
                    // `fillAfter` keeps the hint transparent until `onAnimationEnd` hides it. The
                    // animation is cleared first so that `GONE` takes effect.
                    disappearingAnimation.setFillAfter(true);
                    disappearingAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            sparkHint.clearAnimation();
                            sparkHint.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    sparkHint.startAnimation(disappearingAnimation);

                }
            });

            // The flag is recorded locally before the user dismisses the hint, so later checks in
            // this session skip it.
            com.pelrorel.social_core_lib.entities.StatusFlagsItem item = new StatusFlagsItem();
            item.setText("true");
            GlobalData.getInstance().getMySelf().getStatusFlags().getFlags().put("firstTimeSparksPressedKey", item);
            HashMap<String, String> statusFlags = new HashMap<>();
            statusFlags.put("firstTimeSparksPressedKey", "true");
            // The same flag is sent to the server with no callback, so a failed submit is not
            // reported here.
            ApiClient.getInstance().submitWithParams(getContext(), statusFlags, null);
        }
    }

    ChatMessage sparkMessage;

    /**
     * Runs only after a successful purchase. It marks the view as sending, fades the panel out and
     * plays the tone.
     */
    private void playSpark(final AnimationOverlay overlay, String purchaseId) {


        sending = true;
        hide();

        AppUtils.playSound(getContext(), R.raw.spark_button_tone, 0);

        // Builds a PLAY message owned by this user. It carries the spark type code as text, the
        // purchase id and both user ids.
        sparkMessage = new ChatMessage(ChatMessage.MessageType.PLAY, Calendar.getInstance(), String.format("%01d", overlay.getAnimationType().getCode()), ChatMessage.MessageOwner.MINE, purchaseId, correspondent.getUserId(), GlobalData.getInstance().getMySelf().getUserId());

        LorrinoAnalytics.getInstance().trackSentSpark(overlay.getAnimationType().getCode());

        // No null check here, so `show` must have set a listener before any spark can be bought.
        // The finish callback below does check.
        listener.onSparkSent(sparkMessage);
        overlay.show(new AnimationOverlay.OverlayListener() {
            @Override
            public void onFinished() {
                if (listener != null) {
                    listener.onSparkFinished(sparkMessage);
                }
                sending = false;
                // The field is cleared only if it still holds this overlay, so an older overlay
                // finishing can't clear a newer one.
                if (pendingSpark == overlay) {
                    pendingSpark = null;
                }
            }
        }, 1);
        pendingSpark = overlay;
    }

    /**
     * Stops the playing overlay, reports it finished with the last spark message, and resets
     * `sending`. Does nothing if no overlay is pending.
     */
    public void stopSpark() {
        if (pendingSpark != null) {
            pendingSpark.stop();
            if (listener != null) {
                listener.onSparkFinished(sparkMessage);
            }
            sending = false;
        }
        pendingSpark = null;
    }


    /**
     * Plays the tone, builds the panel if needed, stores the listener, fades the panel in, then
     * counts the points up to the current credit.
     */
    public void show(ChatMessageListener listener) {

        AppUtils.playSound(getContext(), R.raw.spark_button_tone, 0);


        init();

        this.listener = listener;

        // A zero-length fade to 0 makes the panel start transparent, so the 300 ms fade-in below
        // begins from invisible.
        AlphaAnimation disappearingAnimation = new AlphaAnimation(1, 0.0f);
        disappearingAnimation.setFillAfter(true);
        disappearingAnimation.setDuration(0);
        startAnimation(disappearingAnimation);
        setVisibility(View.VISIBLE);
        AlphaAnimation appearingAnimation = new AlphaAnimation(0, 1.0f);
        appearingAnimation.setFillAfter(true);
        appearingAnimation.setDuration(300);
        startAnimation(appearingAnimation);


        animatePoints();
    }


    /**
     * Fades out over 300 ms. The animation is cleared before `GONE`, so its filled-after alpha of
     * 0 doesn't hide the panel the next time it is shown.
     */
    public void hide() {
        final AlphaAnimation disappearingAnimation = new AlphaAnimation(1, 0.0f);
        disappearingAnimation.setFillAfter(true);
        disappearingAnimation.setDuration(300);
        disappearingAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                disappearingAnimation.setAnimationListener(null);
                clearAnimation();
                setVisibility(View.GONE);
            }
        });
        startAnimation(disappearingAnimation);
    }

    /**
     * While visible, the panel consumes every touch that reaches it, so touches don't pass through
     * to the views beneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return getVisibility() == View.VISIBLE;
    }

    public boolean isSending() {
        return sending;
    }

    // Counts the shown points up or down to the current balance in steps of about 1/20
    private void animatePoints() {

        // Integer division truncates toward zero. Going from 0 to 150 gives a step of 7. Going
        // from 150 to 149 gives 0, which becomes 1. With a step of 1, neither condition below
        // holds, so the final value is shown directly.
        pointsStep = (GlobalData.getInstance().getMySelf().getCredit() - shownPoints) / 20;
        if (pointsStep == 0) {
            pointsStep = 1;
        }

        // Runs on the main looper and reposts itself every 30 ms until the shown value reaches or
        // passes the credit.
        handler.post(new Runnable() {
            @Override
            public void run() {

                pointsText.setText(shownPoints + " " + AppUtils.getString(getContext().getApplicationContext(), "points_k2"));
                if ((pointsStep > 0 && shownPoints < GlobalData.getInstance().getMySelf().getCredit()) || (pointsStep < 0 && shownPoints > GlobalData.getInstance().getMySelf().getCredit())) {
                    shownPoints += pointsStep;
                    handler.postDelayed(this, 30);
                } else {
                    // The last tick can go past the credit, for example 147+7 = 154 against 150.
                    // This line then shows the exact credit.
                    pointsText.setText(GlobalData.getInstance().getMySelf().getCredit() + " " + AppUtils.getString(getContext().getApplicationContext(), "points_k2"));
                }
            }
        });
    }
}
