// Stand-in for the emojicon library's EmojiconsPopup: an emoji grid shown in the soft keyboard's place.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class EmojiconsPopup extends PopupWindow {
    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    private final View rootView;
    private final EmojiconGridView grid;
    private OnSoftKeyboardOpenCloseListener keyboardListener;
    private boolean keyboardOpen, pendingOpen;

    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        grid = new EmojiconGridView(context);
        setContentView(grid);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight((int) (250 * context.getResources().getDisplayMetrics().density));
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        grid.listener = listener;
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        keyboardListener = listener;
    }

    public boolean isKeyBoardOpen() {
        return keyboardOpen;
    }

    /** Watches the root view's visible frame; the space the keyboard takes becomes the popup's height. */
    public void setSizeForSoftKeyboard() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            Rect visible = new Rect();
            rootView.getWindowVisibleDisplayFrame(visible);
            int keyboardHeight = rootView.getRootView().getHeight() - visible.bottom;
            boolean open = keyboardHeight > 100 * rootView.getResources().getDisplayMetrics().density;
            if (open) setHeight(keyboardHeight);
            if (open != keyboardOpen) {
                keyboardOpen = open;
                if (keyboardListener != null) {
                    if (open) keyboardListener.onKeyboardOpen(keyboardHeight);
                    else keyboardListener.onKeyboardClose();
                }
            }
            if (open && pendingOpen) {
                pendingOpen = false;
                showAtBottom();
            }
        });
    }

    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    public void showAtBottomPending() {
        if (keyboardOpen) showAtBottom();
        else pendingOpen = true;
    }
}
