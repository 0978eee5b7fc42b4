// Stand-in for Google Mobile Ads AdView: a banner frame that loads nothing (every request ends in no fill).
package com.google.android.gms.ads;

import android.content.Context;

public class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {}
}
