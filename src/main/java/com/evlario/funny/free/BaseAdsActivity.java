/*
 * Adds a banner ad to screens built on the base activity: each resume finds the ad views,
 * collapses the ad area when offline, or otherwise keeps its space reserved and loads a new ad
 * request. The layouts become visible only once the ad loads. offAds, called on destroy, tears the
 * ad view down and resets the listener flag, and the ad view is paused and resumed along with the
 * activity.
 */
package com.evlario.funny.free;

import android.view.View;
import android.view.ViewGroup;

import com.evlario.funny.free.ads.InterstitialManager;
import com.evlario.funny.free.common.InternetChecker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

abstract public class BaseAdsActivity extends BaseActivity {

    protected ViewGroup mLayoutContain;
    protected AdView mAdView = null;
    protected View mLayoutAdmob = null;
    protected View mLayoutAd = null;
    protected boolean isAddAdmob = false;
    protected boolean isInitAdmob = false;

    protected void initAds() {
        // These ids must exist in the subclass layout; onAds calls this lazily, so the layout must
        // be set during afterOnCreate.
        mLayoutAd = findViewById(R.id.layout_ad);
        mLayoutAdmob = findViewById(R.id.layout_gms_ads);
        mLayoutContain = findViewById(R.id.adViewContainer);
    }

    private void initAdViewAdmob() {
        // The adViewContainer area is hidden on every load.
        if (mLayoutContain != null)
            mLayoutContain.setVisibility(View.GONE);
        if (mLayoutAdmob != null) {
            mAdView = mLayoutAdmob.findViewById(R.id.ad_detail);
            // The guard attaches the listener only once per ad view; offAds clears it so a later
            // load attaches it again.
            if (!isAddAdmob) {
                isAddAdmob = true;
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int error) {
                        super.onAdFailedToLoad(error);
                    }

                    @Override
                    public void onAdLoaded() {
                        mLayoutAd.setVisibility(View.VISIBLE);
                        mLayoutAdmob.setVisibility(View.VISIBLE);
                        super.onAdLoaded();
                    }
                });
            }
            // Runs on every resume, so each return to the screen requests a fresh ad.
            mAdView.loadAd(InterstitialManager.getInstance().buildAdRequest());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null)
            mAdView.resume();
        onAds();
    }

    public void onAds() {
        if (mLayoutAd == null)
            initAds();
        if (InternetChecker.isNetworkConnected(this)) {
            // INVISIBLE keeps the ad's space while loading; GONE collapses it when there is no
            // network.
            mLayoutAd.setVisibility(View.INVISIBLE);
            initAdViewAdmob();
        } else {
            mLayoutAd.setVisibility(View.GONE);
        }
    }

    public void offAds() {
        isAddAdmob = false;
        if (mAdView != null)
            mAdView.destroy();
        if (mLayoutAd != null)
            mLayoutAd.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        offAds();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The ad view is paused before the base class pauses IronSource and the background work.
        if (mAdView != null)
            mAdView.pause();
        super.onPause();
    }
}
