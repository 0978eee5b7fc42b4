/*
 * Shows a popup for picking a numeric range with a RangeSeekBar that is built in code and placed
 * into the inflated ConstraintLayout. newInstance packs the bounds, the starting selection, a
 * screen type and two texts into arguments. onCreateView reads them, binds views, then
 * setupSeekBar builds the bar and fills the end labels. Screen types 1 and 2 use an integer bar
 * and type 3 a decimal bar; the type plus the UK region decide how labels are formatted. Each bar
 * change, during drags too, goes through one listener that stores the values, redraws the big
 * labels via updateValueLabels and forwards them to an optional RangeChangeListener.
 */
package com.pelrorel.social_core_lib.fragments;


import com.pelrorel.resources.R;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.customviews.RangeSeekBar;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LocaleUnits;

/**
 * Implements PopupFragment's show, dismiss and result hooks as empty methods, and canOpen returns
 * false for every class.
 */
public class RangeFilterFragment extends PopupFragment{

    private ConstraintLayout rootLayout;

    /**
     * Bar bounds from the arguments; they stay 0.0 if a key is absent. For types 1 and 2 they are
     * truncated with an int cast, so 9.8 becomes 9.
     */
    private double absoluteMinValue;
    private double absoluteMaxValue;

    /**
     * Current selection. It starts as a Double from the arguments, is turned into an Integer for
     * types 1 and 2, then is replaced by whatever the bar reports; the label code branches on its
     * runtime type.
     */
    private Number selectedMinValue;
    private Number selectedMaxValue;

    /**
     * Created in setupSeekBar rather than from the layout, so it stays null until onCreateView has
     * run.
     */
    RangeSeekBar rangeSeekBar = null;
    /**
     * Optional and may stay null; it is checked before each call.
     */
    RangeChangeListener listener;

    private TextView selectedMinText;
    private TextView selectedMaxText;
    private TextView headerTextView;
    private TextView lowerTextView;
    private TextView rangeMinText;
    private TextView rangeMaxText;
    private TextView clearButton;
    private RelativeLayout backWrap;

    /**
     * Picks the bar type and label format: 1 and 2 integer, 3 decimal. Stays 0 when the arguments
     * lack it.
     */
    private int screenType = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with no parent drops the root's layout attributes, so full-size RelativeLayout
        // params are set by hand below.
        rootLayout = (ConstraintLayout) inflater.inflate(R.layout.fragment_range_filter, null);
        // Views must be bound before the arguments are read, since the header and lower texts are
        // written straight into them.
        bindViews();
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                   RelativeLayout.LayoutParams.MATCH_PARENT));
        // Each key is optional; a missing one keeps the field default, and the selected values
        // stay null. newInstance always writes every key.
        if (getArguments() != null) {
            if (getArguments().containsKey("screenType")) {
                screenType = getArguments().getInt("screenType");
            }

            if (getArguments().containsKey("absoluteMinValue")) {
                absoluteMinValue = getArguments().getDouble("absoluteMinValue");
            }

            if (getArguments().containsKey("absoluteMaxValue")) {
                absoluteMaxValue = getArguments().getDouble("absoluteMaxValue");
            }

            if (getArguments().containsKey("minSelectedValue")) {
                selectedMinValue = getArguments().getDouble("minSelectedValue");
            }

            if (getArguments().containsKey("maxSelectedValue")) {
                selectedMaxValue = getArguments().getDouble("maxSelectedValue");
            }

            if (getArguments().containsKey("headerText")) {
                headerTextView.setText(getArguments().getString("headerText"));
            }

            if (getArguments().containsKey("lowerText")) {
                lowerTextView.setText(getArguments().getString("lowerText"));
            }
        }

        // Runs after the arguments so it sees the final screen type, bounds and selection.
        setupSeekBar();
        AppUtils.enableTouchFade(backWrap);
        backWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through the activity's back handling rather than removing the
                // fragment here.
                getActivity().onBackPressed();
            }
        });

        AppUtils.enableTouchFade(clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSelection();
            }
        });

        return rootLayout;
    }

    private void setupSeekBar() {
        // setupSeekBar expects screenType to be 1, 2 or 3, as only those build a bar. Both integer
        // types share one bar; its fourth argument is true only for type 1, its fifth for type 1
        // and for type 2 in the UK region.
        if (screenType == 1 || screenType == 2) {
            rangeSeekBar = new RangeSeekBar<Integer>((int) absoluteMinValue,
                                                                            (int) absoluteMaxValue,
                                                                                     AppUtils.dpToPx(31, getContext()), screenType == 1,
                                                                                     screenType == 1 || (screenType == 2 && LocaleUnits.getRegion(getContext()) == AppTypes.Region.UK),
                                                                            getActivity());
            // intValue truncates and boxes to Integer, e.g. 24.9 becomes 24, which the later
            // instanceof checks rely on.
            selectedMinValue = selectedMinValue.intValue();
            selectedMaxValue = selectedMaxValue.intValue();
        } else if (screenType == 3) {
            // The decimal bar keeps the raw double values; its fifth argument is true only in the
            // UK region.
            rangeSeekBar = new RangeSeekBar<Double>(absoluteMinValue,
                                                                          absoluteMaxValue,
                                                                        AppUtils.dpToPx(31, getContext()),
                                                                        false, LocaleUnits.getRegion(getContext()) == AppTypes.Region.UK,
                    getActivity());
        }

        ConstraintSet set = new ConstraintSet();
        // ConstraintSet addresses views by id and the bar has none from XML, so a fresh id is
        // generated first.
        rangeSeekBar.setId(View.generateViewId());
        rootLayout.addView(rangeSeekBar);
        // clone must follow addView so the copied constraints include the new bar.
        set.clone(rootLayout);
        // Width 0 means match-constraint, so the bar stretches from the left of rangeLowHex to the
        // right of rangeHighHex.
        set.constrainWidth(rangeSeekBar.getId(), 0);
        set.connect(rangeSeekBar.getId(), ConstraintSet.LEFT, R.id.rangeLowHex, ConstraintSet.LEFT, 0);
        set.connect(rangeSeekBar.getId(), ConstraintSet.RIGHT, R.id.rangeHighHex, ConstraintSet.RIGHT, 0);
        // Top and bottom both tie to rangeHighHex, centring the bar vertically on it.
        set.connect(rangeSeekBar.getId(), ConstraintSet.TOP, R.id.rangeHighHex, ConstraintSet.TOP, 0);
        set.connect(rangeSeekBar.getId(), ConstraintSet.BOTTOM, R.id.rangeHighHex, ConstraintSet.BOTTOM, 0);
        set.applyTo(rootLayout);


        // With this on, the listener below fires during drags and not only on release.
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Number>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Number minValue, Number maxValue) {
                // The bar's values replace the stored selection, so their runtime type now comes
                // from the bar.
                selectedMinValue = minValue;
                selectedMaxValue = maxValue;

                updateValueLabels();

                if (listener != null) {
                    listener.onRangeChanged(selectedMinValue, selectedMaxValue);
                }
            }
        });

        // The listener is already attached here; the starting thumb positions come from the stored
        // selection.
        rangeSeekBar.setSelectedMinValue(selectedMinValue);
        rangeSeekBar.setSelectedMaxValue(selectedMaxValue);

        // End labels show the absolute bounds in the same format as the big labels; for type 1 a
        // "+" is added to the max end when the selected max equals the int-cast absolute max.
        if (selectedMinValue instanceof Integer) {
            if (screenType == 1) {
                rangeMinText.setText(rangeSeekBar.getAbsoluteMinValue().toString());
                rangeMaxText.setText(rangeSeekBar.getAbsoluteMaxValue().toString() + (selectedMaxValue.intValue() == (int) absoluteMaxValue ? "+" : ""));
            } else if (screenType == 2) {
                if (LocaleUnits.getRegion(getContext()) == AppTypes.Region.UK) {
                    rangeMinText.setText(rangeSeekBar.getAbsoluteMinValue().toString());
                    rangeMaxText.setText(rangeSeekBar.getAbsoluteMaxValue().toString());
                } else {
                    rangeMinText.setText(LocaleUnits.formatWeightNumber(rangeSeekBar.getAbsoluteMinValue().doubleValue(), getContext()));
                    rangeMaxText.setText(LocaleUnits.formatWeightNumber(rangeSeekBar.getAbsoluteMaxValue().doubleValue(), getContext()));
                }
            }
        } else if (screenType == 3) {
            if (LocaleUnits.getRegion(getContext()) == AppTypes.Region.UK) {
                // %.2f rounds to two decimals in the default locale, e.g. 1.756 shows as 1.76.
                rangeMinText.setText(String.format("%.2f", rangeSeekBar.getAbsoluteMinValue()));
                rangeMaxText.setText(String.format("%.2f", rangeSeekBar.getAbsoluteMaxValue()));
            } else {
                // Outside the UK the type 3 value is multiplied by 100 before formatHeightShort.
                // Example: 1.75 becomes 175.0.
                double minCm = rangeSeekBar.getAbsoluteMinValue().doubleValue() * 100.0D;
                double maxCm = rangeSeekBar.getAbsoluteMaxValue().doubleValue() * 100.0D;
                rangeMinText.setText(LocaleUnits.formatHeightShort(minCm, getContext()));
                rangeMaxText.setText(LocaleUnits.formatHeightShort(maxCm, getContext()));
            }
        }

        // Fills the big labels once for the starting selection.
        updateValueLabels();
    }

    private void resetSelection() {
        // Resets both thumbs to the absolute ends; notifyListener() passes the reset to the big
        // labels and the listener.
        rangeSeekBar.setSelectedMinValue(rangeSeekBar.getAbsoluteMinValue());
        rangeSeekBar.setSelectedMaxValue(rangeSeekBar.getAbsoluteMaxValue());
        rangeSeekBar.notifyListener();
    }

    /**
     * Stores the range listener. It gets every change while dragging
     * because notifyWhileDragging is on. Set it before the user drags, or those changes are
     * missed.
     */
    public void setRangeChangeListener(RangeChangeListener listener) {
        this.listener = listener;
    }



    /**
     * Writes the big value labels from the selected fields; the Integer check covers types 1 and
     * 2, and a type 3 Double falls through to the else branch.
     */
    private void updateValueLabels() {
        if (selectedMinValue instanceof Integer) {
            if (screenType == 1) {
                selectedMinText.setText(selectedMinValue.toString());
                // With absoluteMaxValue 80.0 and a selected max of 80 the label reads 80+, while
                // 79 reads 79.
                selectedMaxText.setText(selectedMaxValue.toString() + (selectedMaxValue.intValue() == (int) absoluteMaxValue ? "+" : ""));
            } else if (screenType == 2) {
                if (LocaleUnits.getRegion(getContext()) == AppTypes.Region.UK) {
                    selectedMinText.setText(selectedMinValue.toString());
                    selectedMaxText.setText(selectedMaxValue.toString());
                } else {
                    // Outside the UK the integer is widened to a double and passed to
                    // formatWeightNumber.
                    selectedMinText.setText(LocaleUnits.formatWeightNumber(selectedMinValue.doubleValue(), getContext()));
                    selectedMaxText.setText(LocaleUnits.formatWeightNumber(selectedMaxValue.doubleValue(), getContext()));
                }
            }
        } else if (screenType == 3) {
            if (LocaleUnits.getRegion(getContext()) == AppTypes.Region.UK) {
                selectedMinText.setText(String.format("%.2f", selectedMinValue));
                selectedMaxText.setText(String.format("%.2f", selectedMaxValue));
            } else {
                // Same ×100 step as the end labels in setupSeekBar, so 1.6 becomes 160.0 before
                // formatHeightShort.
                double minCm = selectedMinValue.doubleValue() * 100.0D;
                double maxCm = selectedMaxValue.doubleValue() * 100.0D;
                selectedMinText.setText(LocaleUnits.formatHeightShort(minCm, getContext()));
                selectedMaxText.setText(LocaleUnits.formatHeightShort(maxCm, getContext()));
            }
        }
    }

    @Override
    public void showPopup() {

    }

    @Override
    public void dismissPopup() {

    }

    private void bindViews() {
        selectedMinText = (TextView) rootLayout.findViewById(R.id.valueBigLow);
        selectedMaxText = (TextView) rootLayout.findViewById(R.id.valueBigHigh);
        headerTextView = (TextView) rootLayout.findViewById(R.id.rangeHeader);
        lowerTextView = (TextView) rootLayout.findViewById(R.id.bottomTextView);
        rangeMinText = (TextView) rootLayout.findViewById(R.id.rangeMinText);
        rangeMaxText = (TextView) rootLayout.findViewById(R.id.rangeMaxText);
        backWrap = (RelativeLayout) rootLayout.findViewById(R.id.backClickWrap);
        clearButton = (TextView) rootLayout.findViewById(R.id.clear);
    }

    /**
     * Writes every argument key that onCreateView reads; Fragment.instantiate attaches the bundle
     * as the new fragment's arguments. The context is used only for instantiation.
     */
    public static RangeFilterFragment newInstance(Context context,
                                             double absMin,
                                             double absMax,
                                             double selMin,
                                             double selMax,
                                             int screenType,
                                             String headerText,
                                             String lowerText) {
        Bundle args = new Bundle();
        args.putInt("screenType", screenType);
        args.putDouble("absoluteMinValue", absMin);
        args.putDouble("absoluteMaxValue", absMax);
        args.putDouble("minSelectedValue", selMin);
        args.putDouble("maxSelectedValue", selMax);
        args.putString("headerText", headerText);
        args.putString("lowerText", lowerText);
        return (RangeFilterFragment) Fragment.instantiate(context,
                                                          RangeFilterFragment.class.getName(),
                                                          args);
    }

    @Override
    public boolean canOpen(Class cls) {
        return false;
    }

    @Override
    public void onResult(Intent data) {

    }

    /**
     * Receives min and max as Number so one callback serves both the integer and the decimal bar.
     */
    public interface RangeChangeListener {
        public void onRangeChanged(Number min, Number max);
    }
}
