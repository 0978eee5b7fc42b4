// Stand-in for the almeros MoveGestureDetector: reports how far the focus point of the touching fingers moved.
package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Only onMove exists and is called here; the library's listener also gets onMoveBegin and
 * onMoveEnd, which this stub never sends.
 */
public class MoveGestureDetector {
    public static class SimpleOnMoveGestureListener {
        public boolean onMove(MoveGestureDetector detector) {
            return false;
        }
    }

    private final SimpleOnMoveGestureListener listener;
    private final PointF focusDelta = new PointF();
    private PointF lastFocus;

    public MoveGestureDetector(Context context, SimpleOnMoveGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            lastFocus = null;
            return true;
        }
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0, y = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip) continue;
            x += event.getX(i);
            y += event.getY(i);
            count++;
        }
        PointF focus = new PointF(x / count, y / count);
        if (action != MotionEvent.ACTION_MOVE || lastFocus == null) {
            lastFocus = focus;
        } else {
            focusDelta.set(focus.x - lastFocus.x, focus.y - lastFocus.y);
            if (listener.onMove(this)) lastFocus = focus;
        }
        return true;
    }

    public PointF getFocusDelta() {
        return focusDelta;
    }
}
