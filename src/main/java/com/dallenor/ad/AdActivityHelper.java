/*
 * Ties ad views to one activity's lifecycle. Providers register Runnables through the subscribe
 * methods, and the activity must forward its onStart, onPause, onResume and onDestroy calls so
 * that each stored callback runs, in registration order. showAds hands this helper and a container
 * id to AdManager, which picks and places the ad.
 */
package com.dallenor.ad;

import android.app.Activity;

import java.util.ArrayList;

public class AdActivityHelper {
    private Activity holder;
    /**
     * One list per lifecycle event. Entries are never removed, so an ad created twice gets paused,
     * resumed and destroyed twice.
     */
    private ArrayList<Runnable> starters = new ArrayList<Runnable>();
    private ArrayList<Runnable> pausers = new ArrayList<Runnable>();
    private ArrayList<Runnable> resumes = new ArrayList<Runnable>();
    private ArrayList<Runnable> destructors = new ArrayList<Runnable>();

    public AdActivityHelper(Activity holder) {
        this.holder = holder;
        AdManager.initProviders(this);
    }

    public void showAds(String rootDescriptor, int adsContainerId) {
        AdManager.createAd(rootDescriptor, this, adsContainerId);
    }

    public Activity getActivity() {
        return holder;
    }

    public void onStart() {
        for (Runnable r : starters) {
            r.run();
        }
    }

    public void onPause() {
        for (Runnable r : pausers) {
            r.run();
        }
    }

    public void onResume() {
        for (Runnable r : resumes) {
            r.run();
        }
    }

    public void onDestroy() {
        for (Runnable r : destructors) {
            r.run();
        }
    }

    public void subscribeToStart(Runnable r) {
        starters.add(r);
    }

    public void subscribeToPause(Runnable r) {
        pausers.add(r);
    }

    public void subscribeToResume(Runnable r) {
        resumes.add(r);
    }

    public void subscribeToDestroy(Runnable r) {
        destructors.add(r);
    }
}
