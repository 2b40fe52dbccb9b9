/*
 * An AutoCompleteTextView that forwards search-style editor actions and key presses to one
 * EventListener, and shows an optional ProgressBar while suggestions are filtered. Each event
 * carries the current text, so the listener needs no reference to the view. performFiltering and
 * onFilterComplete bracket each filter pass, showing and then hiding the indicator around the
 * superclass's work.
 */
package com.evlario.funny.free.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlario.funny.free.listener.Event;
import com.evlario.funny.free.listener.EventListener;

/**
 * The search box. Editor actions and key presses reach the event listener with the current text as
 * the event type; for an editor action the KeyEvent's action is the editor action id.
 */
public class RingAutoCompleteTextView extends AutoCompleteTextView {
    private EventListener<KeyEvent> eventListener;
    private ProgressBar loadingIndicator;

    public RingAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the search, done and go actions are taken; any other returns false so that
                // the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    fireEvent(new KeyEvent(actionId, KeyEvent.KEYCODE_UNKNOWN));
                    return true;
                }
                return false;
            }
        });
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only key-down is forwarded, so each press reaches the listener once and not
                // again on key-up.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    fireEvent(event);
                }
                // Returning false lets the key still reach the text field, so typing keeps
                // working.
                return false;
            }
        });
    }

    public void setEventListener(EventListener<KeyEvent> eventListener) {
        this.eventListener = eventListener;
    }

    public void setLoadingIndicator(ProgressBar loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }

    private void fireEvent(KeyEvent keyEvent) {
        if (eventListener != null) {
            eventListener.onEvent(new Event<>(getText().toString(), keyEvent));
        }
    }

    /**
     * The indicator shows while the suggestions load.
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }
        // The superclass starts the filter, and its result arrives later in onFilterComplete.
        super.performFiltering(text, keyCode);
    }

    @Override
    public void onFilterComplete(int count) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }
}
