/*
 * Ringtone list whose content is chosen by the static fragmentIndex: the downloads tab loads local
 * data at once, while other tabs load through ListTask off the main thread, from HttpGetService or
 * from default data. loadData merges the result, with downloaded items first for the popular tab,
 * creates the adapter once per view and restores the shared scroll position. updateListener reacts
 * to download-update events from the adapter: the popular tab rebuilds its whole list, other tabs
 * patch the item at currentPosition and keep its row in updateItem for BaseFragment.onResume to
 * rebind.
 */
package com.evlario.funny.free.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.evlario.funny.free.MainActivity;
import com.evlario.funny.free.R;
import com.evlario.funny.free.RingtonePlayer;
import com.evlario.funny.free.SearchActivity;
import com.evlario.funny.free.adapter.ListRingtoneAdapter;
import com.evlario.funny.free.common.Commons;
import com.evlario.funny.free.listener.Event;
import com.evlario.funny.free.listener.EventListener;
import com.evlario.funny.free.model.Ringtone;
import com.evlario.funny.free.request.HttpGetService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListFragment extends BaseFragment<MainActivity> {

    /**
     * Static, so every instance and tab shares one scroll position; the scroll listener writes it
     * and loadData restores it.
     */
    public static int currentScrollIndex = 0;
    /**
     * Static; must be set before the view is created, because processCreateView and the update
     * listener read it to pick the data source.
     */
    public static int fragmentIndex = 0;

    private List<Ringtone> mList = new ArrayList<>();
    private ListRingtoneAdapter mAdapter;
    private ImageButton btnSearch;


    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            currentScrollIndex = firstVisibleItem;
        }
    };

    private EventListener<Ringtone> updateListener = new EventListener<Ringtone>() {
        @Override
        public void onEvent(Event<Ringtone> event) {
            // Acts only after a row was opened in the detail screen, since currentPosition says
            // which item to patch.
            if (mAdapter == null || currentPosition < 0) {
                return;
            }

            if (event.getEventType().equals(Commons.UpdateDownloadList)) {
                if (fragmentIndex == Commons.PopularFrag) {
                    updatePopular();
                } else {
                    Ringtone source = event.getSource();
                    Ringtone target = mAdapter.getItem(currentPosition);
                    if (target != null) {
                        // Copies the online flag and file from the event's ringtone onto the
                        // adapter's item, so the row shows the download.
                        target.online(source.isOnline()).file(source.getFile());
                    }

                    int mFirstPos = mListView.getFirstVisiblePosition();
                    // Child index is adapter position minus first visible position, e.g. position
                    // 12 with first visible 10 gives child 2; an off-screen row gives null and
                    // onResume then skips the rebind.
                    int currTop = currentPosition - mFirstPos;
                    updateItem = mListView.getChildAt(currTop);
                }
            }
        }
    };

    @Override
    public View getRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_home_list, container, false);
    }


    @Override
    protected void processCreateView(View view) {

        try {
            // A view made again (after onDestroyView) needs an adapter of its own.
            mAdapter = null;
            mListView = view.findViewById(R.id.listview_ringtone);
            mListView.setVisibility(View.VISIBLE);

            waitProgressBar = view.findViewById(R.id.progress_bar_loading);

            btnSearch = view.findViewById(R.id.btn_search);
            btnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops playback before leaving for the search screen.
                    RingtonePlayer.getInstance().reset();
                    final Intent searchIntent = new Intent(getContext(), SearchActivity.class);
                    searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getMainActivity().startActivity(searchIntent);
                }
            });

            // Tasks run on the thread pool executor so several can run in parallel; fragmentIndex
            // is passed as the task's only parameter.
            if (fragmentIndex == Commons.MyDownloadFrag) {
                loadData(Commons.dataDownloaded());
            } else {
                ListTask listTask = new ListTask(this);
                listTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fragmentIndex);
            }

        } catch (Exception e) {
            Commons.LOG(e, "Error: ");
        }
    }

    /**
     * Keeps listOutput's order and appends each item of listInner not already present by Ringtone
     * equality, so duplicates are dropped.
     */
    private void addList(List<Ringtone> listOutput, List<Ringtone> listInner) {
        for (Ringtone item : listInner) {
            if (!listOutput.contains(item)) {
                listOutput.add(item);
            }
        }
    }

    private List<Ringtone> getListAfterDownload(Context context) {
        List<Ringtone> listDefault = Commons.dataDefault(context);

        // Copied so the list from Commons is not changed; downloaded items come first, then
        // defaults not already among them.
        List<Ringtone> listDownloaded = new ArrayList(Commons.dataDownloaded());

        addList(listDownloaded, listDefault);

        return listDownloaded;
    }

    private void loadData(List<Ringtone> listRingtone) {
        // Null or empty input leaves an empty list.
        if (listRingtone != null && listRingtone.size() > 0) {
            mList = listRingtone;
        } else {
            mList = new ArrayList<>();
        }

        // Popular tab: downloaded items first, then fetched items not already downloaded; other
        // tabs hand their list to Commons.checkDownloadedRing.
        if (fragmentIndex == Commons.PopularFrag) {
            mList = new ArrayList(Commons.dataDownloaded());

            if (listRingtone != null && listRingtone.size() > 0) {
                addList(mList, listRingtone);
            }
        } else {
            Commons.checkDownloadedRing(mList);
        }

        // processCreateView clears mAdapter, so each new view gets one adapter with its listeners;
        // later calls only swap the data.
        if (mAdapter == null) {
            mAdapter = new ListRingtoneAdapter(getMainActivity(), mList);
            mAdapter.setLoadViewListener(loadListener);
            mAdapter.addUpdateEventListener(updateListener);
            mListView.setOnScrollListener(scrollListener);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.setDataChange(mList);
        }

        mListView.setSelection(currentScrollIndex);

        // Fills the parent when there are items and shrinks to its content when empty.
        if (mList.size() > 0) {
            mListView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (mList.size() == 0) {
            mListView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    private void updatePopular() {
        List<Ringtone> popularList = getListAfterDownload(getContext());
        if (mAdapter != null) {
            mAdapter.setDataChange(popularList);
        }

        try {
            if (mListView != null) {
                // Scrolls back to the top after the list is replaced.
                mListView.setSelectionAfterHeaderView();
            }
        } catch (Exception e) {
            Commons.LOG(e, "update ListView failed");
        }
    }

    /**
     * Static with a weak reference so a pending load does not keep the fragment alive; each step
     * checks the fragment first.
     */
    private static class ListTask extends AsyncTask<Integer, ProgressBar, List<Ringtone>> {

        private WeakReference<ListFragment> weakReference;

        private ListTask(ListFragment fragment) {
            this.weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onPreExecute() {
            ListFragment fragment = weakReference.get();
            if (fragment == null || fragment.getContext() == null) {
                cancel(true);
                return;
            }

            fragment.showWaitingBar();
            super.onPreExecute();
        }

        @Override
        public List<Ringtone> doInBackground(Integer... objects) {
            ListFragment fragment = weakReference.get();
            if (fragment == null || fragment.getContext() == null) {
                cancel(true);
                // Cancelled tasks get onCancelled instead of onPostExecute, so this empty list is
                // not shown.
                return Collections.emptyList();
            }

            // The Integer unboxes, so == compares values; any other index, including the popular
            // tab, loads the default data.
            if (objects[0] == Commons.NewRingtoneFrag) {
                return HttpGetService.topnewRingtone();
            } else if (objects[0] == Commons.DownloadFrag) {
                return HttpGetService.topdownRingtone();
            } else {
                return Commons.dataDefault(fragment.getContext());
            }
        }

        @Override
        public void onPostExecute(List<Ringtone> listRing) {
            ListFragment fragment = weakReference.get();
            if (fragment == null || fragment.getContext() == null) {
                return;
            }

            // Runs on the main thread, so touching the views here is allowed.
            fragment.hideWaitingBar();
            fragment.loadData(listRing);
        }
    }
}
