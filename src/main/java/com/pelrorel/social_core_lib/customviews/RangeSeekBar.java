package com.pelrorel.social_core_lib.customviews;


import com.pelrorel.resources.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.LocaleUnits;
import com.pelrorel.social_core_lib.utils.ScaledBitmap;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Widget that lets users select a minimum and maximum value on a given numerical range. The range
 * value types can be one of Long, Double, Integer, Float, Short, Byte or BigDecimal.
 *
 */
public class RangeSeekBar<T extends Number> extends ImageView {

    /**
     * Only one listener is kept; registering another replaces it. Every notification passes the
     * selected min and max as type T.
     */
    private OnRangeSeekBarChangeListener<T> listener;

    private Bitmap thumbImage;
    private Bitmap thumbPressedImage;
    private final float thumbWidth;
    private final float thumbHalfWidth;
    private final float thumbHalfHeight;

    private final float barHeight;
    private final float padding;
    private final T absoluteMinValue, absoluteMaxValue;
    private final double absoluteMinRaw, absoluteMaxRaw;

    private final NumberType numberType;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean showPlusAtMax;
    private boolean formatAsFloat;

    /**
     * Kept within 0 ≤ normalizedMin ≤ normalizedMax ≤ 1 by the two setters. Restoring saved state
     * writes these fields directly, without that clamping.
     */
    private double normalizedMin;
    private double normalizedMax;
    private Thumb pressedThumb;
    private boolean notifyWhileDragging;
    /**
     * Used as a dp size for the thumb bitmaps and as a pixel size for the label text.
     */
    int textSize = 40;
    private int barMargin;

    private int touchSlop;
    private float touchDownX;
    private boolean dragging;

    Rect textBounds = new Rect();

    /**
     * An invalid pointer id.
     */
    private static final int INVALID_POINTER_ID = 255;

    /**
     * Bits 8 to 15 of the action hold the pointer index. For example, action 0x0106 is
     * ACTION_POINTER_UP for pointer index 1.
     */
    private static final int ACTION_POINTER_INDEX_MASK = 0x0000ff00,
            ACTION_POINTER_INDEX_SHIFT = 8;

    private int active_pointer_id = INVALID_POINTER_ID;

    /**
     * Creates a new RangeSeekBar.
     *
     * @param absoluteMinValue The minimum value of the selectable range.
     * @param absoluteMaxValue The maximum value of the selectable range.
     * @throws IllegalArgumentException Will be thrown if min/max value type is not one of Long, Double, Integer, Float, Short, Byte or BigDecimal.
     */
    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, int barMargin, boolean plusAtMax, boolean formattedAsFloat, Context context) throws IllegalArgumentException {
        super(context);

        try {
            // Both bitmaps come from the same drawable, so the pressed thumb looks the same as the
            // normal one.
            thumbImage = new ScaledBitmap(getResources(), R.drawable.scroller_button_filter, AppUtils.dpToPx(textSize, context)).getBitmap();
            thumbPressedImage = new ScaledBitmap(getResources(), R.drawable.scroller_button_filter, AppUtils.dpToPx(textSize, context)).getBitmap();

        } catch (IOException e) {
            e.printStackTrace();
        }


        // The thumb size sets the rest of the geometry. A thumb 80 px tall gives a half height of
        // 40 and a bar height of 6.
        thumbWidth = thumbImage.getWidth();
        thumbHalfWidth = 0.5f * thumbWidth;
        thumbHalfHeight = 0.5f * thumbImage.getHeight();

        barHeight = 0.15f * thumbHalfHeight;
        // Insetting by half a thumb keeps a thumb at 0 or 1 fully inside the view.
        padding = thumbHalfWidth;
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        absoluteMinRaw = absoluteMinValue.doubleValue();
        absoluteMaxRaw = absoluteMaxValue.doubleValue();
        // The number type is taken from the minimum only. All values handed back are built as that
        // type.
        numberType = NumberType.fromNumber(absoluteMinValue);

        normalizedMin = 0d;
        normalizedMax = 1d;

        pressedThumb = null;
        notifyWhileDragging = false;
        this.barMargin = barMargin;
        showPlusAtMax = plusAtMax;
        formatAsFloat = formattedAsFloat;

        setFocusable(true);
        setFocusableInTouchMode(true);
        initTouchSlop();
    }

    private final void initTouchSlop() {
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
    }

    /**
     * Should the widget notify the listener callback while the user is still dragging a thumb? Default is false.
     * <p>
     * If you set this to true, you probably should make the code in {@link OnRangeSeekBarChangeListener#onRangeSeekBarValuesChanged(RangeSeekBar, Object, Object)} of your
     * listener as efficient as possible to make the UI smooth for the user.<br />
     * <br />
     * It is however a good idea to use ProGuard or something similar before using this to get rid of
     * all excessive logging code that gets run on every touch event.
     */
    public void setNotifyWhileDragging(boolean flag) {
        this.notifyWhileDragging = flag;
    }

    /**
     * Returns the absolute minimum value of the range that has been set at construction time.
     *
     * @return The absolute minimum value of the range.
     */
    public T getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    /**
     * Returns the absolute maximum value of the range that has been set at construction time.
     *
     * @return The absolute maximum value of the range.
     */
    public T getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    /**
     * Returns the currently selected min value.
     *
     * @return The currently selected min value.
     */
    public T getSelectedMinValue() {
        return normalizedToValue(normalizedMin);
    }

    /**
     * Sets the currently selected minimum value. The widget will be invalidated and redrawn.
     *
     * @param value The Number value to set the minimum value to. Will be clamped to given absolute minimum/maximum range.
     */
    public void setSelectedMinValue(T value) {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by zero when normalizing.
        if (0 == (absoluteMaxRaw - absoluteMinRaw)) {
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(valueToNormalized(value));
        }
    }

    /**
     * Returns the currently selected max value.
     *
     * @return The currently selected max value.
     */
    public T getSelectedMaxValue() {
        return normalizedToValue(normalizedMax);
    }

    /**
     * Sets the currently selected maximum value. The widget will be invalidated and redrawn.
     *
     * @param value The Number value to set the maximum value to. Will be clamped to given absolute minimum/maximum range.
     */
    public void setSelectedMaxValue(T value) {
        // in case absoluteMinValue == absoluteMaxValue, avoid division by zero when normalizing.
        if (0 == (absoluteMaxRaw - absoluteMinRaw)) {
            setNormalizedMaxValue(1d);
        } else {
            setNormalizedMaxValue(valueToNormalized(value));
        }
    }

    /**
     * Registers given listener callback to notify about changed selected values.
     *
     * @param listener The listener to notify about changed selected values.
     */
    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Handles thumb selection and movement. Notifies listener callback on certain events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        // Masking removes the pointer index bits, so the switch also matches the
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP cases.
        final int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // The pointer id is stored rather than its index because indices can shift as
                // other fingers go down or up.
                active_pointer_id = event.getPointerId(event.getPointerCount() - 1);
                touchDownX = event.getX(event.findPointerIndex(active_pointer_id));
                pressedThumb = getPressedThumb(touchDownX);
                if (pressedThumb == null) {
                    // A down event that misses both thumbs is passed to ImageView, and later
                    // events in that gesture depend on what it returns.
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                invalidate();
                startDragging();
                trackTouchEvent(event);
                requestParentNoIntercept();
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The newest finger becomes the active pointer, and its x becomes the new slop
                // origin.
                final int index = event.getPointerCount() - 1;
                touchDownX = event.getX(index);
                active_pointer_id = event.getPointerId(index);
                invalidate();
            }
            break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {

                    if (dragging) {
                        trackTouchEvent(event);
                    } else {
                        // Start dragging once the touch slop is crossed
                        final int pointerIndex = event.findPointerIndex(active_pointer_id);
                        final float x = event.getX(pointerIndex);

                        // Small jitter on a pressed thumb does not move it. Dragging starts only
                        // after the finger travels more than the system touch slop.
                        if (Math.abs(x - touchDownX) > touchSlop) {
                            setPressed(true);
                            invalidate();
                            startDragging();
                            trackTouchEvent(event);
                            requestParentNoIntercept();
                        }
                    }
                    // Listeners hear about every move only when setNotifyWhileDragging(true) was
                    // called. Otherwise they hear only on ACTION_UP.
                    if (notifyWhileDragging && listener != null) {
                        listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    trackTouchEvent(event);
                    stopDragging();
                    setPressed(false);
                } else {
                    // Touch up when we never crossed the touch slop threshold
                    // should be interpreted as a tap-seek to that location.
                    startDragging();
                    trackTouchEvent(event);
                    stopDragging();
                }

                pressedThumb = null;
                invalidate();
                // The listener is notified on every ACTION_UP that reaches here, even when no
                // value changed.
                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, (getSelectedMinValue()), getSelectedMaxValue());
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(event);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    stopDragging();
                    setPressed(false);
                }
                invalidate();
                break;
        }
        // Returning true keeps the remaining events of this gesture coming to this view.
        return true;
    }

    private final void onSecondaryPointerUp(MotionEvent ev) {
        // The index of the finger leaving is read from the action bits, not from getActionIndex.
        final int pointerIndex = (ev.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;

        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == active_pointer_id) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            touchDownX = ev.getX(newPointerIndex);
            active_pointer_id = ev.getPointerId(newPointerIndex);
        }
    }

    private final void trackTouchEvent(MotionEvent event) {
        // Only the active pointer moves a thumb. Other fingers are ignored.
        final int pointerIndex = event.findPointerIndex(active_pointer_id);
        final float x = event.getX(pointerIndex);
        if (Thumb.MIN.equals(pressedThumb)) {
            setNormalizedMinValue(screenToNormalized(x));
        } else if (Thumb.MAX.equals(pressedThumb)) {
            setNormalizedMaxValue(screenToNormalized(x));
        }
    }

    private void requestParentNoIntercept() {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    void startDragging() {
        dragging = true;
    }

    void stopDragging() {
        dragging = false;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 200;
        // An unconstrained width falls back to 200 px. The height is the thumb height, reduced
        // only to fit a given limit.
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(widthMeasureSpec)) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = thumbImage.getHeight();
        if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(heightMeasureSpec)) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bar is centred vertically and inset by barMargin, while the thumbs and the active
        // range use padding.
        final RectF rect = new RectF(barMargin, (0.5F * (getHeight() - barHeight)), getWidth() - barMargin, (0.5F * (getHeight() + barHeight)));
        // draw the bar
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.range_scrollbar3));
        paint.setAntiAlias(true);
        canvas.drawRect(rect, paint);

        // draw seek bar active range
        rect.left = normalizedToScreen(normalizedMin);
        rect.right = normalizedToScreen(normalizedMax);

        paint.setColor(ContextCompat.getColor(getContext(), R.color.age_range_scrollbar2));
        canvas.drawRect(rect, paint);

        // draw minimum thumb
        drawThumb(normalizedToScreen(normalizedMin), Thumb.MIN.equals(pressedThumb), canvas);

        // draw maximum thumb
        drawThumb(normalizedToScreen(normalizedMax), Thumb.MAX.equals(pressedThumb), canvas);

        String min;
        String max;

        // Integer and long ranges print the rounded value. Other types print with two decimals, or
        // go through the height formatter.
        if (numberType == NumberType.LONG || numberType == NumberType.INTEGER) {
            if (formatAsFloat) {
                min = String.valueOf(normalizedToValue(normalizedMin));
                max = String.valueOf(normalizedToValue(normalizedMax));
            } else {
                min = LocaleUnits.formatWeightNumber((normalizedToValue(normalizedMin)).doubleValue(), getContext());
                max = LocaleUnits.formatWeightNumber((normalizedToValue(normalizedMax)).doubleValue(), getContext());
            }
        } else {
            if (formatAsFloat) {
                min = String.format("%.2f", normalizedToValue(normalizedMin).doubleValue());
                max = String.format("%.2f", (normalizedToValue(normalizedMax)).doubleValue());
            } else {
                // The value is scaled by 100 before formatting, so 1.75 is passed as 175.
                double minValue = (normalizedToValue(normalizedMin)).doubleValue() * 100;
                double maxValue = (normalizedToValue(normalizedMax)).doubleValue() * 100;
                min = LocaleUnits.formatHeightShort(minValue, getContext());
                max = LocaleUnits.formatHeightShort(maxValue, getContext());
            }
        }

        // The "+" appears only when the selected max equals absoluteMaxValue. equals is false
        // unless both are the same boxed type with the same value.
        if (showPlusAtMax && (normalizedToValue(normalizedMax)).equals(absoluteMaxValue)) {
            max += "+";
        }

        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.text_default_color));


        paint.getTextBounds(min, 0, min.length(), textBounds);
        paint.setStyle(Paint.Style.FILL);

        // The label is centred on its thumb, shifted slightly left by 0.55 of its width. Its
        // baseline sits half the text height below the view's middle.
        canvas.drawText(min, normalizedToScreen(normalizedMin) - (textBounds.width() * 0.55F), (getHeight() / 2.0F + (textBounds.height() / 2F)), paint);

        paint.getTextBounds(max, 0, max.length(), textBounds);

        canvas.drawText(max, normalizedToScreen(normalizedMax) - (textBounds.width() * 0.55F), (getHeight() / 2.0F + (textBounds.height() / 2F)), paint);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        // Only the normalized positions are saved. The absolute range comes from the constructor
        // again.
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMin);
        bundle.putDouble("MAX", normalizedMax);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcel) {
        // This cast assumes the state is the Bundle built by onSaveInstanceState.
        final Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMin = bundle.getDouble("MIN");
        normalizedMax = bundle.getDouble("MAX");
    }

    /**
     * Draws the "normal" resp. "pressed" thumb image on specified x-coordinate.
     *
     * @param screenCoord The x-coordinate in screen space where to draw the image.
     * @param pressed     Is the thumb currently in "pressed" state?
     * @param canvas      The canvas to draw upon.
     */
    private void drawThumb(float screenCoord, boolean pressed, Canvas canvas) {
        canvas.drawBitmap(pressed ? thumbPressedImage : thumbImage, screenCoord - thumbHalfWidth, 0.5F * getHeight() - thumbHalfHeight, paint);
    }

    /**
     * Decides which (if any) thumb is touched by the given x-coordinate.
     *
     * @param touchX The x-coordinate of a touch event in screen space.
     * @return The pressed thumb or null if none has been touched.
     */

    private Thumb getPressedThumb(float touchX) {
        boolean minThumbPressed = isThumbHit(touchX, normalizedMin);
        boolean maxThumbPressed = isThumbHit(touchX, normalizedMax);

        Thumb pressedThumb = null;
        if (minThumbPressed && maxThumbPressed) {
            // When both thumbs overlap the touch, a touch in the right half takes MIN and a touch
            // in the left half takes MAX. Thumbs near the right end can then be pulled left, and
            // thumbs near the left end pulled right.
            pressedThumb = (touchX / getWidth() > 0.5f) ? Thumb.MIN : Thumb.MAX;
        } else if (minThumbPressed) {
            pressedThumb = Thumb.MIN;
        } else if (maxThumbPressed) {
            pressedThumb = Thumb.MAX;
        }
        return pressedThumb;
    }

    /**
     * Decides if given x-coordinate in screen space needs to be interpreted as "within" the normalized thumb x-coordinate.
     *
     * @param touchX                The x-coordinate in screen space to check.
     * @param normalizedThumbValue  The normalized x-coordinate of the thumb to check.
     * @return true if x-coordinate is in thumb range, false otherwise.
     */

    private boolean isThumbHit(float touchX, double normalizedThumbValue) {

        // A touch counts as a hit within half a thumb width of the thumb centre on either side,
        // and vertical position is ignored.
        return (Math.abs(touchX - normalizedToScreen(normalizedThumbValue)) <= thumbHalfWidth);
    }

    public void setNormalizedMinValue(double value) {

        // The min is clamped to [0, normalizedMax], so dragging it past the max pins it there. For
        // example, 0.8 against a max of 0.6 gives 0.6.
        normalizedMin = Math.max(0d, Math.min(1d, Math.min(value, normalizedMax)));
        invalidate();
    }

    public void setNormalizedMaxValue(double value) {

        // The max is clamped to [normalizedMin, 1], the mirror of the min setter.
        normalizedMax = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin)));
        invalidate();
    }

    /**
     * Converts a normalized value to a Number object in the value space between absolute minimum and maximum.
     *
     */
    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {

        // The value is rounded to two decimals before the type conversion, which then truncates
        // integers. Range 18 to 99 at 0.5 gives 58.5, and an Integer range gives 58.
        double roundedValue = AppUtils.roundTo(absoluteMinRaw + (absoluteMaxRaw - absoluteMinRaw) * normalized, 2);
        return (T) numberType.toNumber(roundedValue);
    }

    /**
     * Converts the given Number value to a normalized double.
     *
     * @param value The Number value to normalize.
     */
    private double valueToNormalized(T value) {


        if (0 == absoluteMaxRaw - absoluteMinRaw) {
            // prevent division by zero, simply return 0.
            return 0d;
        }

        // Values outside the range give results below 0 or above 1, and the setters clamp these.
        // Range 18 to 99 with value 45 gives 27 / 81 ≈ 0.333.
        return (value.doubleValue() - absoluteMinRaw) / (absoluteMaxRaw - absoluteMinRaw);

    }

    /**
     * Converts a normalized value into screen space.
     *
     */
    private float normalizedToScreen(double normalized) {
        // With width 400 and padding 20, 0 maps to 20, 0.5 to 200 and 1 to 380.
        return (float) (padding + normalized * (getWidth() - 2f * padding));
    }

    /**
     * Converts screen space x-coordinates into normalized values.
     *
     */
    private double screenToNormalized(float screenCoord) {
        final int width = getWidth();
        // A view no wider than two paddings has no usable track, so every touch maps to 0.
        if (width <= 2f * padding) {
            // prevent division by zero, simply return 0.
            return 0d;
        } else {
            Log.d("screenCoord", "screenCoord = " + screenCoord);

            // With width 400 and padding 20, x = 20 gives (20 − 18) / 400 = 0.005, x = 200 gives
            // 0.5, and x = 380 gives 398 / 400 = 0.995.
            double result = (screenCoord + screenOffset(screenCoord)) / width;

            return Math.min(1d, Math.max(0d, result));


        }
    }


    /**
     * Scales the horizontal touch offset to scroll the values corresponding to 1:1 for the current seekbar width.
     *
     * @param touch The x-coordinate in screen space where the event happened.
     * @return The scaled offset to apply when scrolling thumb.
     */
    private double screenOffset(double touch) {
        double min = -padding;
        double max = padding;
        double count = getWidth();
        // The touch x is clamped to [0, width] and mapped linearly onto [−padding, +padding]. With
        // width 400 and padding 20, x = 0 gives −20 and x = 400 gives +20.
        return ((((Math.min(getWidth(), Math.max(0., touch))) - 0.) * (max - min)) / count) + min;
    }

    private enum Thumb {
        MIN, MAX
    }

    /**
     * Callback listener interface to notify about changed range values.
     *
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * Utility enumeration used to convert between Numbers and doubles.
     */
    public enum NumberType {
        LONG, DOUBLE, INTEGER, FLOAT, SHORT, BYTE, BIG_DECIMAL;

        /**
         * The first matching boxed type wins. Any other Number subclass throws.
         */
        public static <E extends Number> NumberType fromNumber(E value) throws IllegalArgumentException {
            if (value instanceof Long) {
                return LONG;
            }
            if (value instanceof Double) {
                return DOUBLE;
            }
            if (value instanceof Integer) {
                return INTEGER;
            }
            if (value instanceof Float) {
                return FLOAT;
            }
            if (value instanceof Short) {
                return SHORT;
            }
            if (value instanceof Byte) {
                return BYTE;
            }
            if (value instanceof BigDecimal) {
                return BIG_DECIMAL;
            }
            throw new IllegalArgumentException("Number class '" + value.getClass().getName() + "' is not supported");
        }

        public Number toNumber(double value) {
            switch (this) {
                case LONG:
                    // Casts truncate toward zero, so 58.99 becomes 58. Short and byte casts can
                    // wrap, so 200.0 becomes the byte −56.
                    return new Long((long) value);
                case DOUBLE:
                    return value;
                case INTEGER:
                    return new Integer((int) value);
                case FLOAT:
                    return new Float(value);
                case SHORT:
                    return new Short((short) value);
                case BYTE:
                    return new Byte((byte) value);
                case BIG_DECIMAL:
                    // The double constructor keeps the exact binary value, so 0.1 becomes a long
                    // decimal expansion.
                    return new BigDecimal(value);
            }
            throw new InstantiationError("can't convert " + this + " to a Number object");
        }
    }

    /**
     * This lets callers push the current selection to the listener after setting values in code,
     * since the setters do not notify.
     */
    public void notifyListener() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }
}
