/*
 * Makes clickable spans in its text respond to touch without a movement method. On press or
 * release, the touch point is mapped to a character offset through the layout. The first
 * ClickableSpan covering that offset is selected on press and clicked on release. Other touches
 * return false and are left for the parent; the TextView's own touch handling is never called.
 */
package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkifiedTextView extends TextView
{
    public LinkifiedTextView (Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override public boolean onTouchEvent (MotionEvent event)
    {
        CharSequence text = getText();
        if ( text instanceof Spanned) {
            Spanned  buffer = (Spanned )text;
            int         action = event.getAction();

            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts view-relative touch coordinates into layout coordinates by removing
                // padding and adding scroll. For example, a tap at x=50 with 10px total left
                // padding and scrollX 0 lands at layout x=40.
                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();

                x += getScrollX();
                y += getScrollY();

                Layout layout = getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Start and end are both off, so only spans that contain that exact offset match.
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                // Returning true on the press claims the gesture, which is what brings the
                // matching release back to this view; the selection highlights the span until
                // then.
                if ( link.length != 0 ) {
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(this);
                    } else if (action == MotionEvent.ACTION_DOWN && buffer instanceof Spannable) {
                        Selection.setSelection( (Spannable) buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                    }
                    return true;
                }
            }
        }
        return false;
    }
}
