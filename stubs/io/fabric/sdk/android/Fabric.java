// Stand-in for Fabric: starts none of the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {}
}
