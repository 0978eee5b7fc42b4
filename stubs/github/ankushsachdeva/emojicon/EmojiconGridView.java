// Stand-in for the emojicon library's EmojiconGridView: a grid of the emoji faces; a tap reports the emoji.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.List;

public class EmojiconGridView extends GridView {
    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    OnEmojiconClickedListener listener;

    EmojiconGridView(Context context) {
        super(context);
        final List<String> emoji = new ArrayList<>();
        for (int codePoint = 0x1F600; codePoint <= 0x1F64F; codePoint++)
            emoji.add(new String(Character.toChars(codePoint)));
        setNumColumns(AUTO_FIT);
        setColumnWidth((int) (48 * context.getResources().getDisplayMetrics().density));
        setAdapter(new ArrayAdapter<String>(context, 0, emoji) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                view.setGravity(Gravity.CENTER);
                view.setTextSize(28);
                view.setText(getItem(position));
                return view;
            }
        });
        setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) listener.onEmojiconClicked(new Emojicon(emoji.get(position)));
        });
    }
}
