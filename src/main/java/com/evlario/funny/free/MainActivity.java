/*
 * Hosts a single ListFragment whose list is chosen by the FRAGMENT_INDEX_KEY intent extra,
 * defaulting to PopularFrag. The top bar title is set to match that index, and the back icon calls
 * onBackPressed. The shared RingtonePlayer is paused when the activity pauses and reset when it is
 * destroyed.
 */
package com.evlario.funny.free;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evlario.funny.free.common.Commons;
import com.evlario.funny.free.common.InternetChecker;
import com.evlario.funny.free.fragment.ListFragment;

public class MainActivity extends BaseAdsActivity implements View.OnClickListener {
    /**
     * A new Typeface is created from the asset on every call; nothing is cached.
     */
    public static Typeface getTypefaceFont() {
        return Typeface.createFromAsset(MainApplication.getInstance().getAssets(), "fonts/UTMHelve_1.ttf");
    }


    private ImageButton btnBack;
    private TextView txtTitleTopBar;

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        txtTitleTopBar  = findViewById(R.id.title_TopBar);
        btnBack = findViewById(R.id.icon_back);
        btnBack.setOnClickListener(this);
        // The index is stored in a static field on ListFragment before the fragment is created.
        // Being static, it holds one value for every ListFragment, and each new MainActivity
        // overwrites it.
        ListFragment.fragmentIndex = getIntent().getIntExtra(Commons.FRAGMENT_INDEX_KEY, Commons.PopularFrag);
        Fragment fragment = new ListFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.containerList, fragment).commit();
        changeTopTitleBar(ListFragment.fragmentIndex);
        InternetChecker.isNetworkConnected(getApplicationContext(), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        RingtonePlayer.getInstance().pause();
    }

    @Override
    public void onDestroy() {
        // RingtonePlayer is a singleton that outlives this activity, so it is reset here rather
        // than only paused.
        RingtonePlayer.getInstance().reset();
        super.onDestroy();
    }
    @Override
    public void onClick(View v) {
        if (v == btnBack)
            super.onBackPressed();
    }
    // 0: popular, 1: new, 2: top downloads, 3: my downloads
    private void changeTopTitleBar(int fragmentId) {
        if (fragmentId == Commons.PopularFrag)
            setTextTitleTopBar(R.string.popular);
        else if (fragmentId == Commons.NewRingtoneFrag)
            setTextTitleTopBar(R.string.top_new);
        else if (fragmentId == Commons.DownloadFrag)
            setTextTitleTopBar(R.string.top_downloads);
        else if (fragmentId == Commons.MyDownloadFrag)
            setTextTitleTopBar(R.string.my_downloads);
    }

    public void setTextTitleTopBar(int resString) {
        txtTitleTopBar.setText(resString);
    }
}
