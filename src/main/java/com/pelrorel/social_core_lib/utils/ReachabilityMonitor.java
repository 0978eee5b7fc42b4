package com.pelrorel.social_core_lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Polls connectivity every 2 seconds on a background executor and tells registered listeners when
 * the reachable state flips. setContext must run before getInstance, since the polling thread
 * calls hasConnectivity at once.
 */
public class ReachabilityMonitor {
    private static Context appContext = null;
    private static volatile ReachabilityMonitor instance;
    private static boolean reachable;
    private static ArrayList<StateListener> listeners;

    private ReachabilityMonitor() {
        listeners = new ArrayList<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The initial state is read here without notifying anyone, so listeners only hear
                // about later changes, never the starting state.
                ReachabilityMonitor.reachable = hasConnectivity();
                startPolling();
            }
        }).start();
    }

    /**
     * Double-checked locking on a volatile field; the constructor starts a thread and a
     * scheduler, so a second instance would start a second poller.
     */
    public static ReachabilityMonitor getInstance() {
        if (instance == null) {
           synchronized (ReachabilityMonitor.class) {
               if (instance == null) instance = new ReachabilityMonitor();
           }
        }

        return  instance;
    }

    /**
     * Duplicates are ignored, so each listener gets one callback per change. The list is also read
     * by the polling thread, so both sides hold its lock.
     */
    public void addListener(StateListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public void removeListener(StateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private void startPolling() {
        // Runs at a fixed 2-second rate with no initial delay. The executor is never kept or shut
        // down, so polling lasts for the life of the process.
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                boolean current = hasConnectivity();
                if (reachable != current) {
                    // The value read for the comparison is the one stored, so listeners always
                    // hear the state that was compared.
                    reachable = current;

                    ArrayList<StateListener> snapshot;
                    synchronized (listeners) {
                        snapshot = new ArrayList<>(listeners);
                    }
                    for (StateListener listener : snapshot){
                        if (reachable) {
                            Log.d("Reachability", "Reachability changed to REACHABLE");

                            listener.onEnter();
                        }
                        else{
                            Log.d("Reachability", "Reachability changed to UNREACHABLE");

                            listener.onExit();
                        }
                    }
                }
            }
        }, 0, 2, TimeUnit.SECONDS);
    }

    /**
     * Returns true as soon as any network reports CONNECTED. It returns false when the service or
     * the list is null, or when no network is connected.
     */
    public boolean hasConnectivity() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            if (networkInfos != null)
                for (int i = 0; i < networkInfos.length; i++) {
                    if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
        }
        return false;
    }

    public static void setContext(Context context) {
        appContext = context;
    }
}
