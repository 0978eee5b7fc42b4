// Stand-in for the Crashlytics kit: reports no crashes.
package com.crashlytics.android;

public class Crashlytics {
}
