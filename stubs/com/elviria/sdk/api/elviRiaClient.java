// Stand-in for the video-call SDK client: no server; authorizing only keeps the app context.
package com.elviria.sdk.api;

import android.content.Context;

public class elviRiaClient {
    private static elviRiaClient instance;
    private static Context context;
    private AVChat avChat;
    private boolean authorized;

    public static synchronized elviRiaClient sharedInstance() throws InstantiationException, IllegalAccessException {
        if (instance == null) instance = new elviRiaClient();
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public void authorizeClient(Context appContext, String appToken) {
        context = appContext.getApplicationContext();
        authorized = true;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public synchronized AVChat getAVChat() {
        if (avChat == null) avChat = new AVChat();
        return avChat;
    }
}
