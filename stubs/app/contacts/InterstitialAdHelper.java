/*
 * Stand-in for the interstitial ad SDK, which is not rebuilt here: it never loads an ad, so there
 * is never one to show.
 */
package app.contacts;

import android.content.Context;

public class InterstitialAdHelper {

    public InterstitialAdHelper(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return false;
    }

    public void loadAd(AdRequest request) {
    }

    public void show() {
    }
}
