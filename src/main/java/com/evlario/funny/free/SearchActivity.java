/*
 * Runs a ringtone search screen with an autocomplete input fed by SearchRingtoneAdapter, a search
 * button, a top bar that clears the query, and an icon that opens RequestRingtoneActivity. Every
 * query path ends in doSearchListener: typed text, a picked suggestion, a submit or delete key
 * event, and a cleared input. That method sends the word to every SearchListener registered by
 * key. A keyword passed in the "onSearchKey" extra is shown at creation and reapplied on each
 * resume until getSetSearchKey consumes it.
 */
package com.evlario.funny.free;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.evlario.funny.free.adapter.SearchRingtoneAdapter;
import com.evlario.funny.free.common.Commons;
import com.evlario.funny.free.fragment.SearchFragment;
import com.evlario.funny.free.listener.Event;
import com.evlario.funny.free.listener.EventListener;
import com.evlario.funny.free.listener.SearchListener;
import com.evlario.funny.free.model.Ringtone;
import com.evlario.funny.free.ui.RingAutoCompleteTextView;

import java.util.HashMap;
import java.util.Map;

public class SearchActivity extends BaseAdsActivity implements View.OnClickListener {

    private View layoutTopBar;
    private RingAutoCompleteTextView inputSearch;
    private ImageButton btnSearch;
    private View layoutRequest;

    /**
     * Keyed by string, so registering again under the same key replaces the earlier listener.
     * HashMap order is undefined, so listeners are called in no set order.
     */
    private Map<String, SearchListener> searchListeners = new HashMap<String, SearchListener>();
    private String searchKeyword = "";
    /**
     * Suggestions are requested only once at least two characters are typed.
     */
    private static final int THRESHOLD = 2;

    @Override
    public void afterOnCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_search);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initAds();

        layoutTopBar = findViewById(R.id.layout_topbar);
        if (layoutTopBar != null) {
            layoutTopBar.setVisibility(View.VISIBLE);
            layoutTopBar.setOnClickListener(this);
        }

        inputSearch = findViewById(R.id.edt_search);
        if (inputSearch != null) {

            inputSearch.setTypeface(getFontRoboto());
            inputSearch.setEventListener(editListener);
            inputSearch.setThreshold(THRESHOLD);
            inputSearch.setAdapter(new SearchRingtoneAdapter(this));
            inputSearch.setLoadingIndicator(findViewById(R.id.pb_loading_indicator));
            inputSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Follows the same order as setTextSearch: the adapter's last key first, then
                    // the shown text, then the listeners.
                    Ringtone ringtone = (Ringtone) parent.getItemAtPosition(position);
                    ((SearchRingtoneAdapter) parent.getAdapter()).setLastKeySearch(ringtone.getName());
                    inputSearch.setText(ringtone.getName());
                    doSearchListener(ringtone.getName());
                }
            });

        }

        btnSearch = findViewById(R.id.button_search_top);
        btnSearch.setOnClickListener(this);

        layoutRequest = findViewById(R.id.icon_add_request);
        layoutRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RingtonePlayer.getInstance().reset();
                Intent intent = new Intent(getApplicationContext(), RequestRingtoneActivity.class);
                startActivity(intent);
            }
        });

        // getStringExtra gives null when the extra is absent. It is normalized to "" so onResume
        // and getSetSearchKey never see null.
        searchKeyword = getIntent().getStringExtra("onSearchKey");
        if (searchKeyword == null || searchKeyword.isEmpty()) {
            searchKeyword = "";
        } else {
            ((SearchRingtoneAdapter)inputSearch.getAdapter()).setLastKeySearch(searchKeyword);
            inputSearch.setText(searchKeyword);
        }

        // replace swaps out any fragment already in container_search, so only one SearchFragment
        // is held there.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_search, new SearchFragment())
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the key only until getSetSearchKey clears it, trimmed first, so "  rock "
        // shows as "rock".
        if (searchKeyword != null && !searchKeyword.isEmpty()) {
            setTextSearch(searchKeyword.trim());
            doFocusEditSearch(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Stops playback, closes the suggestions, opens the keyboard and clears the input. The
        // listeners then receive the cleared input text.
        if (view == layoutTopBar) {
            RingtonePlayer.getInstance().reset();
            inputSearch.dismissDropDown();
            doFocusEditSearch(View.VISIBLE);
            setTextSearch("");
            doSearchListener(inputSearch.getText().toString());
        }
        if (view == btnSearch) {
            inputSearch.dismissDropDown();
            doSearchListener(inputSearch.getText().toString());
        }
    }

    @Override
    public void onBackPressed() {
        // Back with text in the input clears the search and stops playback instead of leaving. A
        // second back, with the input empty, closes the screen.
        if (inputSearch.getText() != null &&
            !inputSearch.getText().toString().isEmpty()) {
            setTextSearch("");
            doSearchListener("");
            RingtonePlayer.getInstance().reset();
        } else {
            super.onBackPressed();
        }
    }

    public void setSearchListener(String key, SearchListener searchListener) {
        searchListeners.put(key, searchListener);
    }

    public void doSearchListener(String word) {
        if (word.length() >= 0) {
            // Only a non-empty word hides the keyboard. The empty word still reaches the listeners
            // so they can reset.
            if (word.length() > 0) {
                hideInputSearch();
            }
            for (SearchListener searchListener: searchListeners.values()) {
                // Each listener is wrapped separately, so one that throws is logged and the rest
                // still run.
                try {
                    searchListener.doSearch(word);
                } catch (Exception ex) {
                    Commons.LOG(ex, "doSearchListener");
                }
            }
        }
    }

    public void hideInputSearch() {
        doFocusEditSearch(View.GONE);
    }

    public void setTextSearch(String word) {
        ((SearchRingtoneAdapter)inputSearch.getAdapter()).setLastKeySearch(word);
        inputSearch.setText(word);
    }

    /**
     * Hands out the pending keyword once, then clears it. Later calls return "" and onResume stops
     * reapplying it.
     */
    public String getSetSearchKey() {
        String key = searchKeyword;
        searchKeyword = "";
        return key;
    }

    // View.VISIBLE shows the soft keyboard, any other value hides it
    private void doFocusEditSearch(int visibility) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Focus is requested whether the keyboard is being shown or hidden.
            inputSearch.requestFocus();
            if (visibility == View.VISIBLE) {
                imm.showSoftInput(inputSearch, InputMethodManager.SHOW_IMPLICIT);
            } else {
                imm.hideSoftInputFromWindow(inputSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private EventListener<KeyEvent> editListener = new EventListener<KeyEvent>() {
        @Override
        public void onEvent(Event<KeyEvent> event) {
            KeyEvent keyEvent = event.getSource();
            int actionId = keyEvent.getAction();
            // The event type string is taken as the current input text, and it is what gets
            // searched.
            String result = event.getEventType();
            Integer keyCode =  keyEvent.getKeyCode();
            // For example, DEL with text "a" (length 1) sends "" and clears the search, while DEL
            // with "ab" searches nothing.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || (keyCode == KeyEvent.KEYCODE_DEL
                    && result.length() <= 1)) {
                // Deleting the last character clears the search
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    result = "";
                }
                doSearchListener(result);
                // Suggestions are closed after the listeners run so the list doesn't cover the
                // results.
                inputSearch.dismissDropDown();
            }
        }
    };
}
