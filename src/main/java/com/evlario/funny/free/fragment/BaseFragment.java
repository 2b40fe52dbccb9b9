/*
 * Shared base for fragments that list ringtones, play them through the RingtonePlayer singleton
 * and open a detail screen for one ringtone. onCreateView lets the subclass inflate and set up a
 * view through getRootView and processCreateView, then reads the play limit and the inter flag
 * from preferences. Row clicks wired by loadListener lead to playRingtone or goToDetailActivity,
 * and playRingtone sends the user to the detail screen instead of playing once the play counter
 * passes maxListen. goToDetailActivity records currentPosition, which onResume uses with
 * updateItem to redraw that row on return.
 */
package com.evlario.funny.free.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.evlario.funny.free.BaseActivity;
import com.evlario.funny.free.DetailActivity;
import com.evlario.funny.free.MainApplication;
import com.evlario.funny.free.R;
import com.evlario.funny.free.RingtonePlayer;
import com.evlario.funny.free.adapter.ListRingtoneAdapter;
import com.evlario.funny.free.common.Commons;
import com.evlario.funny.free.listener.LoadViewListener;
import com.evlario.funny.free.model.Ringtone;
import com.evlario.funny.free.reference.RingtonePreferences;
import com.google.gson.Gson;

public abstract class BaseFragment<T extends BaseActivity> extends Fragment {

    protected T activity;
    /**
     * Numeric id of the ringtone last started from this fragment, -1 before any; setListener
     * compares it with each bound row's id.
     */
    protected int currentPlay = -1;
    /**
     * Adapter position of the row last opened in the detail screen, -1 otherwise; onResume and the
     * subclass update listener act only when it is 0 or more.
     */
    protected int currentPosition = -1;

    protected ListView mListView;
    /**
     * Starts at 0 and is replaced in onCreateView by the stored MAX_LISTEN value, with the current
     * value as the default.
     */
    protected int maxListen;

    protected boolean isSupportInter;

    /**
     * Row view chosen by the subclass to be rebound in onResume; stays null if that row was off
     * screen.
     */
    protected View updateItem = null;
    protected View rootView = null;
    protected ProgressBar waitProgressBar;

    /**
     * Only online ringtones keep the screen on and show the waiting bar, because they must load
     * before sound starts; onStop undoes both, and pause and resume change nothing here.
     */
    protected RingtonePlayer.OnPlayRingStateListener ringStateListener = new RingtonePlayer.OnPlayRingStateListener() {
        @Override
        public void onBeforePlay(Ringtone ringtone) {
            if (ringtone != null && ringtone.isOnline()) {
                getMainActivity().keepScreenOn();
                showWaitingBar();
            }
        }

        @Override
        public void onPlay(Ringtone ringtone) {
            hideWaitingBar();
        }

        @Override
        public void onStop(Ringtone ringtone) {
            getMainActivity().clearScreenOn();
            hideWaitingBar();
        }

        @Override
        public void onError(Ringtone ringtone) {
            hideWaitingBar();
        }

        @Override
        public void onPause(Ringtone ringtone) {

        }

        @Override
        public void onResume(Ringtone ringtone) {

        }
    };
    /**
     * Called by the adapter for each row view; the view's tag holds a ViewHolder and
     * holder.layout's tag holds the row's Ringtone.
     */
    protected LoadViewListener loadListener = new LoadViewListener() {
        @Override
        public void setListener(View layoutRingtone) {
            ListRingtoneAdapter.ViewHolder holder = (ListRingtoneAdapter.ViewHolder) layoutRingtone.getTag();
            View.OnClickListener mClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int rId = v.getId();
                    // Taps on the detail button or its image open the detail screen; any other tap
                    // plays, passing the tapped icon itself or else the row's status icon as the
                    // image to update.
                    if (v.getId() != R.id.btn_click_detail && v.getId() != R.id.btn_click_img) {
                        ImageView imgView = rId == R.id.icon_list_ringtone_status ? (ImageView) v : holder.imgStatus;
                        playRingtone(holder.proBarTime, imgView, (Ringtone) holder.layout.getTag(), holder.position);
                    } else {
                        goToDetailActivity((Ringtone) holder.layout.getTag(), false, holder.position);
                    }
                }
            };
            holder.layout.setOnClickListener(mClickListener);
            holder.imgStatus.setOnClickListener(mClickListener);
            holder.tvRingtoneName.setOnClickListener(mClickListener);
            holder.btnClick.setOnClickListener(mClickListener);
            // The inner image has its own id, so giving it this listener makes a tap on it open
            // the detail screen too.
            holder.btnClick.findViewById(R.id.btn_click_img).setOnClickListener(mClickListener);

            Ringtone ringtone = (Ringtone) holder.layout.getTag();
            if (ringtone != null) {
                // When the row showing the ringtone now playing is bound again, the player's
                // progress bar and status icon are moved to it; for example currentPlay 42 matches
                // id "42".
                if (String.valueOf(currentPlay).equals(ringtone.getId())) {
                    RingtonePlayer.getInstance().setChangeView(holder.proBarTime, holder.imgStatus);
                }
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast is unchecked, so a host of another type fails only where activity is later used
        // as T.
        activity = (T) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // An earlier root view still attached to a parent is detached before a new one replaces
        // it.
        if (rootView != null) {
            try {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) {
                    parent.removeView(rootView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        rootView = getRootView(inflater, null);

        try {
            processCreateView(rootView);

            // Read after processCreateView; if it throws, maxListen and isSupportInter keep their
            // previous values.
            maxListen = RingtonePreferences.getInstance().getInteger(RingtonePreferences.ReferenceKey.MAX_LISTEN, maxListen);
            isSupportInter = RingtonePreferences.getInstance().isSupportInter();

        } catch (Exception e) {
            Commons.LOG(e, "Error: ");
        }

        return rootView;
    }

    protected abstract View getRootView(LayoutInflater inflater, ViewGroup container);

    protected abstract void processCreateView(View view);


    @Override
    public void onPause() {
        super.onPause();
        RingtonePlayer.getInstance().pause();
    }

    @Override
    public void onResume() {
        try {
            // getView with updateItem as the convert view rebinds that row in place; resetting
            // currentPosition to -1 makes this happen once per return, and any failure, such as an
            // adapter that is not a BaseAdapter, is only logged.
            if (updateItem != null && currentPosition >= 0) {
                mListView.getAdapter().getView(currentPosition, updateItem, mListView);
                currentPosition = -1;
                ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
            }
        } catch (Exception e) {
            Commons.LOG(e, getClass().getSimpleName() + "update list view failed");
        }

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Removes the listener under the same class-name key that playRingtone registered it with.
        RingtonePlayer.getInstance().removePlayListener(getClass().getSimpleName());
        super.onDestroyView();
    }

    protected T getMainActivity() {
        return activity;
    }

    @Override
    public Context getContext() {
        Context context = super.getContext();
        // Falls back to the application context when the fragment is detached, which is why the
        // intents started through it carry FLAG_ACTIVITY_NEW_TASK.
        return context == null ? MainApplication.getInstance().getApplicationContext() : context;
    }

    protected void goToDetailActivity(Ringtone ringtone, boolean inter, int position) {
        RingtonePlayer.getInstance().reset();
        this.currentPosition = position;
        Gson gson = new Gson();
        // The ringtone travels as a JSON string under DetailActivity.keyRingtone; the inter flag
        // goes under "isPlay".
        String json = gson.toJson(ringtone);
        Intent detailIntent = new Intent(activity, DetailActivity.class);
        detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        detailIntent.putExtra(DetailActivity.keyRingtone, json);
        detailIntent.putExtra("isPlay", inter);
        getContext().startActivity(detailIntent);
    }


    protected void playRingtone(ProgressBar progressBar, ImageView imgPlay, Ringtone ringtone, int position) {
        try {
            // A non-numeric id throws here; the catch only logs it and nothing plays.
            int id = Integer.valueOf(ringtone.getId());
            RingtonePlayer playerSound = RingtonePlayer.getInstance();
            // Tapping the ringtone the player already holds toggles pause and resume; a new one
            // plays unless the counter passes the limit, so with maxListen 3 and the counter at 4
            // the detail screen opens and the counter is not raised.
            if (playerSound.getPos() != id) {
                if (Commons.getPlayCounter() > maxListen && isSupportInter) {
                    goToDetailActivity(ringtone, true, position);
                } else {
                    currentPlay = id;
                    // Registered before play so onBeforePlay can already show the waiting bar.
                    playerSound.setOnPlayRingStateListener(getClass().getSimpleName(), ringStateListener);
                    playerSound.play(ringtone, getMainActivity(), progressBar, imgPlay);

                    Commons.upPlayCounter();
                }
            } else {
                playerSound.pauseResume();
            }
        } catch (Exception e) {
            Commons.LOG(e);
        }
    }

    // wait progress
    protected void hideWaitingBar() {
        // Subclasses may never set waitProgressBar, so both helpers do nothing when it is null.
        if (waitProgressBar != null)
            waitProgressBar.setVisibility(View.GONE);
    }

    protected void showWaitingBar() {
        if (waitProgressBar != null)
            waitProgressBar.setVisibility(View.VISIBLE);
    }
}
