package com.evlario.funny.free.ads;

import android.content.Context;

import com.evlario.funny.free.MainApplication;
import com.evlario.funny.free.reference.RingtonePreferences;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads and shows the interstitial with the unit id and rules the configuration stores. Whatever
 * happens, the detail screen waiting behind it is told to close: when the ad closes, or at once
 * when none is ready to show.
 */
public class InterstitialManager {
    private static InterstitialManager instance;
    private final Context context;
    private InterstitialAd interstitialAd;
    private long lastShowTime = 0;

    private InterstitialManager(Context context) {
        this.context = context;
    }

    public static InterstitialManager newInstance(Context context) {
        instance = new InterstitialManager(context);
        return instance;
    }

    public static InterstitialManager getInstance() {
        if (instance == null) {
            instance = new InterstitialManager(MainApplication.getInstance().getApplicationContext());
        }
        return instance;
    }

    public AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Loads an interstitial when the configuration supports them and admob is the network's turn.
     */
    public void initInterstitialAd() {
        RingtonePreferences preferences = RingtonePreferences.getInstance();
        if (interstitialAd != null || !preferences.isSupportInter() || !preferences.isShowAdmob()) {
            return;
        }
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(preferences.getString(RingtonePreferences.ReferenceKey.INTER_UNIT_ID));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                MainApplication.getInstance().sendBroadcastCloseDetail();
                interstitialAd.loadAd(buildAdRequest());
            }
        });
        interstitialAd.loadAd(buildAdRequest());
    }

    /**
     * Shows the ad when one is loaded and waitingShowNextInter seconds have passed since the last.
     */
    public void showInterstitialAd() {
        long waiting = RingtonePreferences.getInstance().getLong(RingtonePreferences.ReferenceKey.WAITING_SHOW_INTER, 0L);
        if (interstitialAd != null && interstitialAd.isLoaded()
                && System.currentTimeMillis() - lastShowTime >= waiting * 1000) {
            lastShowTime = System.currentTimeMillis();
            interstitialAd.show();
        } else {
            MainApplication.getInstance().sendBroadcastCloseDetail();
        }
    }

    public void removeInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
            interstitialAd = null;
        }
    }
}
