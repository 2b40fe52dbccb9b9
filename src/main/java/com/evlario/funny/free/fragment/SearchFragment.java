/*
 * Shows ringtone search results in a list and loads more pages from the server as the user scrolls
 * to the bottom. A search from the activity's listener resets paging, shows offline ringtones
 * whose names match, and then queues a SearchRingtoneTask. An empty keyword instead loads a list
 * of keyword entries through KeyWordTask, and tapping one of them searches its name. Paging state
 * and the collected result list are static, so the static task classes and every instance of the
 * fragment share them. TaskSearch starts one queued task at a time, and each finished page starts
 * the next queued one from its onPostExecute.
 */
package com.evlario.funny.free.fragment;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evlario.funny.free.MainApplication;
import com.evlario.funny.free.R;
import com.evlario.funny.free.RingtonePlayer;
import com.evlario.funny.free.SearchActivity;
import com.evlario.funny.free.adapter.ListRingtoneAdapter;
import com.evlario.funny.free.common.Commons;
import com.evlario.funny.free.common.InternetChecker;
import com.evlario.funny.free.defaultdata.DefaultDataLoader;
import com.evlario.funny.free.listener.Event;
import com.evlario.funny.free.listener.EventListener;
import com.evlario.funny.free.listener.LoadViewListener;
import com.evlario.funny.free.listener.SearchListener;
import com.evlario.funny.free.model.Ringtone;
import com.evlario.funny.free.reference.RingtonePreferences;
import com.evlario.funny.free.request.HttpGetService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class SearchFragment extends BaseFragment<SearchActivity> {

    /**
     * First visible row, set by the scroll listener and reset to 0 by a new search; loadData
     * scrolls back to it after each data change, so appending a page keeps the user's place.
     */
    private static int currentScrollIndex = 0;
    /**
     * Number of the last page requested; doInBackground increments it before fetching, so the
     * first request after a reset asks for page 1.
     */
    private static int lastPage = 0;
    /**
     * False while a page is loading (set in onPreExecute) and true once its result is handled;
     * TaskSearch.run starts a scroll-triggered task only when this is true.
     */
    private static boolean isDone = false;
    /**
     * Results for the current search: offline matches first, then each online page appended.
     * doSearch replaces it with a new list for each non-empty keyword.
     */
    private static List<Ringtone> mList = new ArrayList<>();
    private ListRingtoneAdapter mAdapter;
    private static final String SEARCH_KEYWORD = "SearchKeyword";
    /**
     * Trimmed current keyword; every page task searches this value, and while it is empty no page
     * is loaded from scrolling or from the queue.
     */
    private String keepKeySearch = "";
    /**
     * Set when a page comes back empty or null, which stops the scroll listener from asking for
     * more until the next search resets it.
     */
    private static boolean isLastPage = false;
    /**
     * Keyword handed over by the activity or taken from a tapped keyword entry.
     */
    private String setKeyword = "";
    /**
     * True for a fresh search, so TaskSearch.run starts its task at once, without waiting for
     * isDone and without pausing; scroll-triggered loads set it to false.
     */
    private boolean isDoSearch = false;

    /**
     * Replaced in processCreateView and set to null in onDestroyView, which is why onPostExecute
     * checks it for null.
     */
    private TaskSearch taskSearch = new TaskSearch();

    /**
     * When user scroll to bottom of list, it add new search task to queue.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        // Time of the last page request made from scrolling, used to allow at most one request per
        // second.
        private long lastRun = 0;

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        }

        // index is the first visible row, visibleCount the rows on screen and lastItem the total
        // count. A load starts only when the list is longer than the screen and its last row is
        // visible: with 20 rows, 8 visible and the first at 12, 12 + 8 = 20 starts the next page.
        @Override
        public void onScroll(AbsListView absListView, int index, int visibleCount, int lastItem) {
            currentScrollIndex = index;
            if (visibleCount < lastItem && lastItem != 0) {// have some items
                if ((index + visibleCount) == lastItem) {
                    long nowTime = System.currentTimeMillis();
                    if (!isLastPage && keepKeySearch != null && keepKeySearch.length() > 0 && nowTime - lastRun > 1000L) {
                        lastRun = nowTime;
                        // With isDoSearch false, run waits for the current page to finish; if one
                        // is still loading, this task stays queued and that page's onPostExecute
                        // starts it.
                        isDoSearch = false;
                        taskSearch.addTask(new SearchRingtoneTask(SearchFragment.this)).run();
                    }
                }
            }
        }
    };

    /**
     * On UpdateDownloadList, copies the online flag and file from the event's ringtone onto the
     * adapter item at currentPosition, then looks up the on-screen row for that position.
     */
    private EventListener<Ringtone> updateListener = new EventListener<Ringtone>() {
        @Override
        public void onEvent(Event<Ringtone> event) {
            if (mAdapter != null && currentPosition >= 0) {
                if (event.getEventType().equals(Commons.UpdateDownloadList)) {
                    Ringtone ringtone = event.getSource();
                    Ringtone target = mAdapter.getItem(currentPosition);
                    if (target != null) {
                        target.online(ringtone.isOnline()).file(ringtone.getFile());
                    }
                    int firstVisiblePosition = mListView.getFirstVisiblePosition();
                    // Child views are counted from the first visible row, so position 15 with
                    // first visible row 10 is child 5; a row scrolled off screen gives null.
                    updateItem = mListView.getChildAt(currentPosition - firstVisiblePosition);
                }
            } else {
                Commons.LOG("update from outside activity(Search)");
            }
        }
    };

    /**
     * Starts a search from scratch; it is registered with the activity in processCreateView and is
     * also called when a keyword entry is tapped.
     */
    private SearchListener searchListener = new SearchListener() {
        @Override
        public void doSearch(String keyWord) {
            // A page of the previous search that is still loading is dropped, not appended.
            taskSearch.cancelRunning();
            // Paging restarts at page 1 with no end reached, and isDoSearch lets the queued task
            // start without waiting for isDone.
            currentScrollIndex = 0;
            lastPage = 0;
            isLastPage = false;
            isDoSearch = true;
            keepKeySearch = keyWord.trim();

            // An empty keyword shows the keyword list instead of results, and only when a network
            // is available; when offline, the current list stays as it is.
            if (keepKeySearch.isEmpty()) {
                if (InternetChecker.isNetworkConnected(getContext())) {
                    mList.clear();
                    new KeyWordTask(SearchFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                }
            } else {
                List<Ringtone> dataOffline = Commons.dataDefaultOffline(getContext());
                // A new list rather than clear(), seeded with offline ringtones whose names
                // contain the keyword, ignoring case; shown at once, online results are appended
                // to it later.
                mList = new ArrayList<>();
                for (Ringtone r : dataOffline) {
                    if (r.getName().toLowerCase().contains(keepKeySearch.toLowerCase())) {
                        mList.add(r);
                    }
                }
                loadData(mList);
                // With the server active, the two special keys also hand a bundled default list to
                // the adapter, which stays shown until the next loadData call, such as when an
                // online page arrives.
                if (RingtonePreferences.getInstance().isActiveServer()) {
                    if (keepKeySearch.equals(Commons.TOPDOWNKEY)) {
                        loadData(DefaultDataLoader.loadDefaultRingtonesTopDown());

                    } else if (keepKeySearch.equals(Commons.TOPNEWKEY)) {
                        loadData(DefaultDataLoader.loadDefaultRingtonesTopnew());
                    }
                }

                // Without a network, only the offline matches are shown.
                if (InternetChecker.isNetworkConnected(getContext())) {
                    taskSearch.addTask(new SearchRingtoneTask(SearchFragment.this)).run();
                }
            }
        }
    };

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }


    /**
     * Finds the list and the progress bar, registers the search listener with the activity under
     * this class's name, then searches the keyword the activity supplies, or shows the keyword
     * list if it supplies none; any failure is only logged.
     */
    @Override
    public void processCreateView(View v) {
        try {
            // A view made again (after onDestroyView) needs a new queue and an adapter of its own.
            taskSearch = new TaskSearch();
            mAdapter = null;
            mListView = v.findViewById(R.id.listsearch_ringtone);
            waitProgressBar = v.findViewById(R.id.progress_bar_loading);

            SearchActivity activity = getMainActivity();

            activity.setSearchListener(this.getClass().getName(), searchListener);
            setKeyword = activity.getSetSearchKey();
            searchListener.doSearch(setKeyword != null ? setKeyword : "");

        } catch (Exception e) {
            Commons.LOG(e, "Error: ");
        }
    }

    /**
     * Called by the adapter for each row view it binds. One click listener is attached to every
     * tappable part of the row, and the ringtone is read from the row's tag at click time, so a
     * recycled row acts on its current item.
     */
    private LoadViewListener loadListenerSearch = new LoadViewListener() {
        @Override
        public void setListener(View convertView) {

            /**
             * init event click
             */
            final ListRingtoneAdapter.ViewHolder holder = (ListRingtoneAdapter.ViewHolder) convertView.getTag();
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Ringtone ringtone = ((Ringtone) holder.layout.getTag());
                    // Entries that are not ringtones are keywords: tapping one that has a URL puts
                    // its name in the search box and searches it.
                    if (ringtone.isRingtone()) {
                        int viewID = v.getId();
                        if (v.getId() == R.id.btn_click_detail || v.getId() == R.id.btn_click_img) {
                            goToDetailActivity(ringtone, false, holder.position);
                        } else {

                            // A tap on the status icon passes that icon itself; a tap on any other
                            // part of the row passes the holder's icon.
                            ImageView imgStatus = viewID == R.id.icon_list_ringtone_status ? (ImageView) v : holder.imgStatus;
                            playRingtone(holder.proBarTime, imgStatus, (Ringtone) holder.layout.getTag(), holder.position);
                        }

                    } else {
                        if (ringtone.getUrl() != null) {
                            setKeyword = ringtone.getName();
                            getMainActivity().setTextSearch(ringtone.getName());
                            searchListener.doSearch(ringtone.getName());
                        }
                    }

                }
            };

            holder.layout.setOnClickListener(clickListener);
            holder.imgStatus.setOnClickListener(clickListener);
            holder.tvRingtoneName.setOnClickListener(clickListener);
            holder.btnClick.setOnClickListener(clickListener);
            holder.btnClick.findViewById(R.id.btn_click_img)
                    .setOnClickListener(clickListener);

            //change status play icon
            Ringtone ringtonePlay = (Ringtone) holder.layout.getTag();
            if (ringtonePlay != null) {
                String idPlay = String.valueOf(currentPlay);
                String ringtoneID = ringtonePlay.getId();
                // Rows are recycled, so when this row now shows the ringtone that is playing, the
                // player is pointed at this row's progress bar and icon.
                if (idPlay.equals(ringtoneID)) {
                    RingtonePlayer.getInstance().setChangeView(holder.proBarTime, holder.imgStatus);
                }
            }

        }
    };

    /**
     * The first call creates the adapter and attaches the row, update and scroll listeners, so
     * scroll loading only begins after that call; later calls pass the new list to the existing
     * adapter. Either way, the list then scrolls back to currentScrollIndex.
     */
    private void loadData(List<Ringtone> load) {

        //update ringtone downloaded
        if (null != load && load.size() > 0) {
            Commons.checkDownloadedRing(load);
        }

        if (mAdapter == null) {
            mAdapter = new ListRingtoneAdapter(getMainActivity(), load);
            mAdapter.setLoadViewListener(loadListenerSearch);
            mAdapter.addUpdateEventListener(updateListener);
            mListView.setOnScrollListener(scrollListener);
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.setDataChange(load);
        }
        mListView.setSelection(currentScrollIndex);

        if (load.size() > 0) {
            // An empty list shrinks to its content.
            mListView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (load.size() == 0) {
            mListView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }


    /**
     * Task search by keyword page by page
     * if do new search, reset lastPage
     */
    private static class SearchRingtoneTask extends AsyncTask<String, ProgressBar, List<Ringtone>> {

        /**
         * Weak, so a pending task does not hold on to a destroyed fragment; each callback checks
         * for null and for a context.
         */
        private WeakReference<SearchFragment> weakReference;

        private SearchRingtoneTask(SearchFragment searchFragment) {
            weakReference = new WeakReference<>(searchFragment);
        }

        @Override
        protected void onPreExecute() {
            SearchFragment searchFragment = weakReference.get();

            if (searchFragment != null && searchFragment.getContext() != null) {
                searchFragment.showWaitingBar();
                // Marks a page as loading, so scroll-triggered tasks wait in the queue.
                isDone = false;
            }
        }

        @Override
        protected List<Ringtone> doInBackground(String... strings) {
            List<Ringtone> mList;
            SearchFragment searchFragment = weakReference.get();
            // With the fragment or its activity gone, the task cancels itself, and AsyncTask then
            // skips onPostExecute.
            if (searchFragment == null || searchFragment.getMainActivity() == null) {
                cancel(true);
                return Collections.emptyList();
            }
            //search
            String s = "";
            if (strings.length > 0) {
                s = strings[0];
            }
            // add a page
            lastPage++;
            // The two special keys have a single page: page 1 fetches the list and any later page
            // returns an empty list, which marks the last page.
            if (s.equals(Commons.TOPDOWNKEY)) {
                mList = new ArrayList<>();
                // the first time
                if (lastPage == 1) {
                    mList = HttpGetService.topdownRingtone();
                }
            } else if (s.equals(Commons.TOPNEWKEY)) {
                mList = new ArrayList<>();
                // the first time
                if (lastPage == 1) {
                    mList = HttpGetService.topnewRingtone();
                }
            } else {
                try {
                    // A failure to record the event is swallowed and the search still runs.
                    MainApplication.getInstance().recordEvent(SEARCH_KEYWORD, SEARCH_KEYWORD, "1");
                } catch (Exception e) {
                }
                // Only the first page starts at the top; later pages keep the scroll position.
                if (lastPage == 1) currentScrollIndex = 0;
                mList = HttpGetService.searchRingtone(s, lastPage);
            }
            return mList;
        }

        @Override
        protected void onPostExecute(List<Ringtone> searchList) {

            SearchFragment searchFragment = weakReference.get();

            if (searchFragment != null && searchFragment.getContext() != null) {

                //search
                if (searchList != null && searchList.size() > 0) {
                    // Appended to the shared list, so loadData shows the offline matches plus
                    // every page loaded so far.
                    mList.addAll(searchList);
                    searchFragment.loadData(mList);
                    isLastPage = false;
                } else {
                    // An empty or null page ends paging for this keyword.
                    isLastPage = true;
                }
                isDone = true;
                // The toast appears only when nothing at all, offline or online, is in the list.
                if (mList.size() == 0) {
                    searchFragment.showToast(R.string.empty_result);
                }
                try {
                    searchFragment.hideWaitingBar();
                    // Starts the next queued page, if there is one; taskSearch is null after
                    // onDestroyView.
                    if (null != searchFragment.taskSearch) {
                        searchFragment.taskSearch.run();
                    }
                } catch (Exception e) {
                    Commons.LOG(e);
                }
                //hide keyboard
                searchFragment.getMainActivity().hideInputSearch();
            }

        }
    }

    /**
     * Get keyword
     */
    private static class KeyWordTask extends AsyncTask<String, Integer, List<Ringtone>> {

        /**
         * Loads the keyword entries shown for an empty search. Its result goes straight to the
         * adapter, is not added to mList, and does not pass through the TaskSearch queue.
         */
        private WeakReference<SearchFragment> weakReference;

        private KeyWordTask(SearchFragment searchFragment) {
            weakReference = new WeakReference<>(searchFragment);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            SearchFragment searchFragment = weakReference.get();
            if (searchFragment != null && searchFragment.getContext() != null) {
                searchFragment.showWaitingBar();
            }

        }

        @Override
        public List<Ringtone> doInBackground(String... strings) {
            return HttpGetService.getKeywords();
        }

        @Override
        public void onPostExecute(List<Ringtone> result) {
            super.onPostExecute(result);

            SearchFragment searchFragment = weakReference.get();

            if (searchFragment != null && searchFragment.getContext() != null) {

                searchFragment.hideWaitingBar();

                if (result != null) {
                    searchFragment.loadData(result);
                }
            }

        }
    }

    /**
     * Posts the toast to the UI thread so that TaskSearch.run can call it; a failure to show it is
     * only logged.
     */
    private void showToast(final int messageRes) {
        getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(getContext(), messageRes, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Commons.LOG(e, "showToast()");
                }
            }
        });
    }


    /**
     * Drops the queued tasks and the queue. A page that is already running still finishes, and its
     * onPostExecute skips the queue because taskSearch is null; processCreateView builds a new
     * queue when the view is created again.
     */
    @Override
    public void onDestroyView() {
        if (null != taskSearch) {
            taskSearch.clearTask();
            taskSearch = null;
        }
        super.onDestroyView();
    }

    /**
     * Class for collect a task into a queue, task will run until it its empty.
     */
    private class TaskSearch {

        /**
         * Created on demand by addTask and set to null by run while it takes the next task, so an
         * addTask during that time starts a fresh queue.
         */
        private Queue<SearchRingtoneTask> tasks = null;
        /**
         * Last task started, kept so that a new search can cancel it.
         */
        private SearchRingtoneTask running = null;

        private TaskSearch() {
        }

        private TaskSearch addTask(SearchRingtoneTask searchRingtoneTask) {
            if (tasks == null) {
                tasks = new LinkedBlockingQueue<>();
            }
            tasks.add(searchRingtoneTask);
            return this;
        }

        /**
         * Puts tasks back at the tail in their existing order.
         */
        private void addTasks(Collection<SearchRingtoneTask> leftovers) {
            for (SearchRingtoneTask task : leftovers) {
                addTask(task);
            }
        }

        private void cancelRunning() {
            if (running != null) {
                // cancel(false) lets doInBackground finish, but AsyncTask then calls onCancelled
                // instead of onPostExecute, so that page is never appended.
                running.cancel(false);
            }
        }

        private void clearTask() {
            try {
                if (tasks != null && tasks.size() > 0) {
                    tasks.clear();
                }
            } catch (Exception e) {
                Commons.LOG(e, "clear tasks failed");
            }
        }

        /**
         * Starts at most one task per call. A new search starts at once; otherwise a task starts
         * only after the previous page finished. The remaining tasks are put back for the next
         * call from onPostExecute, and synchronization keeps two callers from taking the same
         * queue.
         */
        private synchronized void run() {
            if (isDoSearch || isDone) {
                if (tasks != null) {

                    // Without a network, the queue is left untouched and only a toast is shown.
                    if (!InternetChecker.isNetworkConnected(getContext())) {
                        showToast(R.string.internet_disconnected);
                        return;
                    }

                    Queue<SearchRingtoneTask> queue = tasks;
                    tasks = null;
                    // short pause before loading the next page
                    if (!isDoSearch) {
                        try {
                            // Blocks the calling thread, which for the scroll listener and
                            // onPostExecute is the UI thread.
                            Thread.sleep(200L);
                        } catch (Exception e) {
                            Commons.LOG(e, "Error wait");
                        }
                    }
                    SearchRingtoneTask pop = queue.poll();
                    // With an empty keyword, the polled task is dropped instead of being put back.
                    if (pop != null && keepKeySearch != null && keepKeySearch.length() > 0) {
                        running = pop;
                        pop.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keepKeySearch);
                    }
                    addTasks(queue);
                }
            }
        }
    }
}
