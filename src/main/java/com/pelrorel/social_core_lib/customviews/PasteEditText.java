/*
 * An emoji-capable EditText that hands the context menu's paste action to a listener instead of
 * pasting itself; all other menu actions get the default handling.
 */
package com.pelrorel.social_core_lib.customviews;

import android.content.Context;
import android.util.AttributeSet;

import github.ankushsachdeva.emojicon.EmojiconEditText;

public class PasteEditText extends EmojiconEditText
{
    OnObjectPastedListener pasteListener;

    public interface OnObjectPastedListener
    {
        void onObjectPasted();
    }

    public PasteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTextContextMenuItem(int id)
    {
        switch (id) {
            case android.R.id.paste:
                // Paste is never passed to super, so nothing is inserted unless the listener does
                // it.
                pasteListener.onObjectPasted();
                break;
            default:
                super.onTextContextMenuItem(id);
                break;
        }
        // Every id reports true, whatever the base handler returned.
        return true;
    }

    public void setObjectPastedListener(OnObjectPastedListener listener)
    {
        pasteListener = listener;
    }
}
