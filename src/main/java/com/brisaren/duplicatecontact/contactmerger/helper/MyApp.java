package com.brisaren.duplicatecontact.contactmerger.helper;

import android.app.Application;
import android.content.Context;

import app.contacts.AdRequest;
import app.contacts.ContactFlags;
import app.contacts.InterstitialAdHelper;

/**
 * The application: holds the flags and the interstitial ad that both screens share.
 */
public class MyApp extends Application {
    public static MyApp instance;

    public ContactFlags config = new ContactFlags();
    public InterstitialAdHelper interstitialAd = null;
    public AdRequest adRequest = new AdRequest();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApp getInstance(Context context) {
        return instance;
    }
}
