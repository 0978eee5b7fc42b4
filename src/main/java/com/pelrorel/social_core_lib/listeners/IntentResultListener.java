package com.pelrorel.social_core_lib.listeners;

import android.content.Intent;

public interface IntentResultListener {
    void onIntentResult(Intent data);
}
