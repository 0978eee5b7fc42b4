// Stand-in for the TestFairy SDK: starts no session recording.
package com.testfairy;

import android.content.Context;

public class TestFairy {
    public static void begin(Context context, String appToken) {}
}
