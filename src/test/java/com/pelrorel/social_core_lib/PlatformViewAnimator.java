package com.pelrorel.social_core_lib;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Robolectric's own ViewAnimator shadow only swaps visibilities; with this one the platform's ViewAnimator runs, its slides drawn frame by frame as on a device. */
@Implements(android.widget.ViewAnimator.class)
public class PlatformViewAnimator extends ShadowViewGroup {
}
