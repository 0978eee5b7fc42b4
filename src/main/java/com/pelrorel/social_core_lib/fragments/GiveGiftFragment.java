/*
 * Shows the gifts from GiftsManager as a grid of icons for one target user, taken from the
 * "fetisher" argument, and opens child fragments on top of it. After the root's first layout,
 * layoutGifts sizes the cells from the container width. It places them with absolute margins in
 * alternating rows of three and two, loading each icon through Volley. Tapping an icon opens
 * GiftPreviewFragment with the gift and user ids, and the buy-more button opens GiftShopFragment.
 * canOpen closes those children again and refreshes the credit label when the shop closes, using
 * the same count animation as the shop.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.activities.MainActivity;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.customviews.BaseOverlayLayout;
import com.pelrorel.social_core_lib.customviews.WhiplrProgressBar;
import com.pelrorel.social_core_lib.entities.WPRFetisher;
import com.pelrorel.social_core_lib.products.Gift;
import com.pelrorel.social_core_lib.products.GiftsManager;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LorrinoAnalytics;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.pelrorel.social_core_lib.utils.VolleySingleton;

/**
 * Gift list for me guyz
 */
public class GiveGiftFragment extends PopupFragment {
    private BaseActivity activity;
    private RelativeLayout rootView;

    private TextView chooseGiftText;
    private TextView buyMoreButton;
    private ScrollView contentScrollView;
    private RelativeLayout backClickWrap, contentContainer;
    private WPRFetisher fetisher;
    private TextView pointsLeftText;
    private String giftIconsBaseUrl;
    private final int designWidth = 1200;
    private final int designHeight = 180;
    /**
     * oddRowColumns applies to rows with index 0, 2, … and evenRowColumns to rows with index 1, 3,
     * ….
     */
    private final int evenRowColumns = 2;
    private final int oddRowColumns = 3;
    /**
     * Cell size and gap in pixels, filled by computeItemSizes before any gift is placed.
     */
    private int itemWidth = 0;
    private int itemHeight = 0;
    private int itemGap = 0;
    private double aspectRatio = 0;
    /**
     * The number the label currently shows; it persists so that a refresh after the shop closes
     * counts on from it.
     */
    private int displayedPoints = 0;
    Handler handler = new Handler(Looper.getMainLooper());
    int pointsStep = 0;

    public GiveGiftFragment()
    {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_gifts_give_guyz, null);

        activity = (BaseActivity) getActivity();

        bindViews();

        setBackClickListener();

        enableTouchFades();

        // Icon URLs for every gift are built from this base.
        giftIconsBaseUrl  = AppUtils.prefixWithMediaUrl(ConfigManager.getInstance().getConfig().getEndpoint("GIFTSICONS"));

        // Without the "fetisher" argument no layout listener is registered and no gifts are
        // placed, so fetisher is always set whenever a preview opens.
        if(getArguments() != null && getArguments().containsKey("fetisher"))
        {
            fetisher = getArguments().getParcelable("fetisher");
            // Puts the target user's name in place of the placeholder in the layout's text.
            chooseGiftText.setText(chooseGiftText.getText().toString().replace("<$username$>", fetisher.getUsername()));

            // Cell sizes need the container's measured width, which exists only after layout. The
            // listener removes itself so gifts are added once, not again on later layout passes.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    layoutGifts();

                    AppUtils.removeGlobalLayoutListener(rootView,this);
                }
            });
        }

        if(activity instanceof MainActivity)
        {
            ((MainActivity)activity).getResideMenu().addIgnoredView(rootView);
        }

        buyMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While an overlay is showing, the button does nothing.
                if(!BaseOverlayLayout.isVisible) {
                    addChildFragment(new GiftShopFragment(),R.anim.slide_in_from_bottom, R.id.root_view);
                }
            }
        });

        // When gift packages are not allowed, both the shop entry and the credit label are hidden
        // and the count animation never starts.
        if(!LorrinoAnalytics.getInstance().areGiftPackagesAllowed())
        {
            buyMoreButton.setVisibility(View.GONE);

            pointsLeftText.setVisibility(View.GONE);
        }
        else
        {
            updatePointsLabel();
        }

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // no touches for the fragment

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return rootView;
    }

    private void bindViews()
    {
        backClickWrap = (RelativeLayout)rootView.findViewById(R.id.backClickWrap);
        contentContainer = (RelativeLayout)rootView.findViewById(R.id.contentContainer);
        chooseGiftText   = (TextView)rootView.findViewById(R.id.choose_gift);
        contentScrollView = (ScrollView)rootView.findViewById(R.id.contentScrollView);
        buyMoreButton = (TextView)rootView.findViewById(R.id.buyMore);
        pointsLeftText = (TextView)rootView.findViewById(R.id.pointsLeft);
    }

    private void updatePointsLabel()
    {
        if(GlobalData.getGlobal().getMySelf().getCredit() == 0)
        {
            // Unlike the shop, zero credit shows the translated "no_gifts" text instead of hiding
            // the label.
            pointsLeftText.setText(AppUtils.translate(getContext(),"no_gifts"));
        }
        else
        {
            animatePoints();
        }
    }

    private void enableTouchFades()
    {
        AppUtils.enableTouchFade(backClickWrap);
        AppUtils.enableTouchFade(buyMoreButton);
    }

    private void layoutGifts()
    {
        computeItemSizes();

        // Row and column of the cell for gift i; the column resets to 0 whenever it reaches the
        // row's column count.
        int currentRow = 0;
        int currentColumn = 0;

        for(int i = 0; i < GiftsManager.getInstance().getGifts().size(); i ++) {

            // a lone last gift on a three-column row is centered
            if (i == GiftsManager.getInstance().getGifts().size() - 1 && currentColumn == 0 && currentRow % 2 == 0) {
                // With 6 gifts, indices 0–2 fill row 0, 3–4 fill row 1, and index 5 would start
                // row 2 at column 0, so it moves to the middle column. A lone last gift on a
                // two-column row keeps column 0.
                currentColumn = 1;
            }

            final Gift gift = GiftsManager.getInstance().getGifts().get(i);

            int columnsInRow = (currentRow % 2 == 0) ? oddRowColumns : evenRowColumns;
            // With a container 900 wide, cells are 270 and gaps 30. Three-column rows start at 15,
            // 315 and 615. Two-column rows add half a cell plus a gap, giving 165 and 465, so each
            // cell sits between two cells of the neighbouring rows.
            final int x = (itemGap + itemWidth) * currentColumn + (columnsInRow == evenRowColumns ? itemWidth / 2 + itemGap : itemGap / 2);
            // Rows step by 85% of the cell height, so they overlap: a height of 309 gives tops of
            // 0, 262 and 525.
            final int y = (int) (currentRow * (itemHeight * 0.85));

            RelativeLayout giftTemplate = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.guyz_gift_template, null);
            final ImageView giftImage  = (ImageView)giftTemplate.findViewById(R.id.giftImage);
            final WhiplrProgressBar progress = (WhiplrProgressBar)giftTemplate.findViewById(R.id.giftProgressBar);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
            params.leftMargin = x;
            params.topMargin = y;
            params.width = itemWidth;
            params.height = itemHeight;

            AppUtils.enableTouchFade(giftImage);

            contentContainer.addView(giftTemplate, params);

            // The product id picks the icon file under the icons base URL, and the URL is then
            // sized to the cell before loading.
            String giftIconUrl =  giftIconsBaseUrl + "/gift_"+ gift.getProductId() + "_bg.png";

            giftIconUrl = ImageUtils.buildSizedImageUrl(giftIconUrl, itemWidth, itemHeight, ImageUtils.ImageFormat.PNG, 0, 70);

            // The preview opens from the icon once it has loaded, or once loading has failed.
            final View.OnClickListener openPreview = new  View.OnClickListener()
            {
                @Override
                public void onClick(View v) {

                    GiftPreviewFragment giftFragment = new GiftPreviewFragment();
                    Bundle args = new Bundle();
                    args.putInt("giftId", gift.getProductId());
                    // fetisher is set here, because layoutGifts only runs when the argument was
                    // present.
                    args.putString("userId", fetisher.getUserId());

                    giftFragment.setArguments(args);

                    addChildFragment(giftFragment, R.anim.slide_in_from_right, R.id.root_view);
                }
            };

            ImageLoader imageLoader = VolleySingleton.getInstance(activity).getImageLoader();
            // Volley's ImageLoader calls onResponse straight away with a null bitmap when the icon
            // is not cached, then again with the bitmap, so the null branch keeps the spinner
            // showing.
            imageLoader.get(giftIconUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                    if(response.getBitmap() != null)
                    {
                        progress.setVisibility(View.GONE);
                        giftImage.setVisibility(View.VISIBLE);
                        giftImage.setImageBitmap(response.getBitmap());

                        giftImage.setOnClickListener(openPreview);
                    }
                    else
                    {
                        progress.setVisibility(View.VISIBLE);
                        giftImage.setVisibility(View.INVISIBLE);
                    }

                }

                @Override
                public void onErrorResponse(VolleyError error) {

                    progress.setVisibility(View.GONE);
                    giftImage.setVisibility(View.VISIBLE);

                    giftImage.setOnClickListener(openPreview);
                }
            }, itemWidth, itemHeight, ImageView.ScaleType.MATRIX);

            // Advancing past the row's last column starts a new row, which switches between three
            // and two columns.
            currentColumn++;

            if (currentColumn == columnsInRow) {
                currentRow++;
                currentColumn = 0;
            }
        }
    }

    private void computeItemSizes() {
        aspectRatio = 0.8711656441717791;

        // A third of the container width less a tenth: 900 gives 300, then 270.
        itemWidth = (AppUtils.getViewWidth(contentContainer) / oddRowColumns);
        itemWidth -= (itemWidth / 10);

        // The height follows from the fixed ratio: 270 / 0.8711… is 309.9, truncated to 309.
        itemHeight = (int) (itemWidth / aspectRatio);

        // The leftover width is split into three gaps, (900 − 810) / 3 = 30; the three-column rows
        // start with half a gap.
        itemGap = (AppUtils.getViewWidth(contentContainer) - (itemWidth * oddRowColumns)) / oddRowColumns;
    }

    private void animatePoints()
    {
        pointsLeftText.setVisibility(View.VISIBLE);

        // Same stepping as the shop: a credit 100 above the shown value gives a step of 5 per 30
        // ms tick.
        pointsStep = ((GlobalData.getGlobal().getMySelf().getCredit()) - displayedPoints) / 20 ;

        if(pointsStep == 0) pointsStep = 1;

        handler.post(new Runnable() {
            @Override
            public void run() {

                pointsLeftText.setText(displayedPoints + " " + AppUtils.translate(activity, "points_left1"));

                if((pointsStep > 0 && displayedPoints < GlobalData.getGlobal().getMySelf().getCredit())
                        ||
                   (pointsStep < 0 && displayedPoints > GlobalData.getGlobal().getMySelf().getCredit()))
                {
                    displayedPoints += pointsStep;

                    handler.postDelayed(this, 30);
                }
                else
                {
                    pointsLeftText.setText(GlobalData.getGlobal().getMySelf().getCredit() + " " + AppUtils.translate(activity, "points_left1"));
                }
            }
        });
    }

    private void setBackClickListener() {

        backClickWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    @Override
    public void showPopup() {

    }

    @Override
    public boolean canOpen(Class fragment) {

        // An open overlay answers true before any child fragment is looked at.
        if(BaseOverlayLayout.isVisible)
        {
            return true;
        }

        // Closing the shop re-runs updatePointsLabel, which animates from the shown number to the
        // credit as it stands now.
        if(removeChildFragmentByClass(GiftShopFragment.class, R.anim.slide_out_to_bottom))
        {
            updatePointsLabel();

            return true;
        }

        // After the preview is closed, the answer depends on it: false if it reports a sent gift,
        // true otherwise.
        if(removeChildFragmentByClass(GiftPreviewFragment.class, R.anim.slide_out_to_right))
        {
            GiftPreviewFragment giftPreviewFragment = ((GiftPreviewFragment)getChildFragmentManager().findFragmentByTag(GiftPreviewFragment.class.getName()));

            if(giftPreviewFragment.isGiftSent())
            {
                return false;
            }

            return true;
        }

        // False when no overlay was showing and neither child fragment was open.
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
}
