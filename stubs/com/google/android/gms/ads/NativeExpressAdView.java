// Stand-in for Google Mobile Ads NativeExpressAdView: a frame that loads nothing (every request ends in no fill).
package com.google.android.gms.ads;

import android.content.Context;

public class NativeExpressAdView extends BaseAdView {
    public NativeExpressAdView(Context context) {
        super(context);
    }
}
