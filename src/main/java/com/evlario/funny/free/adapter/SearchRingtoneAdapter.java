/*
 * Backs an AutoCompleteTextView with ringtone suggestions. Its Filter runs performFiltering on a
 * worker thread, which asks HttpGetService.getSuggestion for at most MAX_RESULTS names.
 * publishResults then runs on the UI thread, swaps in the new list and redraws. Text that is null
 * or equal to lastKeySearch gets empty results, and the list is invalidated instead of being
 * refreshed.
 */
package com.evlario.funny.free.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.evlario.funny.free.model.Ringtone;
import com.evlario.funny.free.request.HttpGetService;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions of the search box, asked from the server as the user types.
 */
public class SearchRingtoneAdapter extends BaseAdapter implements Filterable {
    /**
     * Upper bound, passed to the server, on how many suggestions come back.
     */
    private static final int MAX_RESULTS = 10;
    private final Context context;
    private List<Ringtone> results = new ArrayList<>();
    /**
     * The text the screen set itself; it asks for no suggestions.
     */
    private String lastKeySearch = "";

    public SearchRingtoneAdapter(Context context) {
        this.context = context;
    }

    public void setLastKeySearch(String lastKeySearch) {
        this.lastKeySearch = lastKeySearch;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Ringtone getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The root of this platform layout is itself a TextView, which is what lets the cast
            // below hold.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        ((TextView) convertView).setText(getItem(position).getName());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // When skipped, the results stay empty with count 0, so publishResults takes its
                // invalidate branch.
                if (constraint != null && !constraint.toString().equals(lastKeySearch)) {
                    List<Ringtone> suggestions = HttpGetService.getSuggestion(constraint.toString(), MAX_RESULTS);
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                if (filterResults != null && filterResults.count > 0) {
                    results = (List<Ringtone>) filterResults.values;
                    notifyDataSetChanged();
                } else {
                    // Only the view is told the data is invalid; results keeps its previous list.
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Sets the text the box shows once a suggestion is picked: the ringtone's name.
                return ((Ringtone) resultValue).getName();
            }
        };
    }
}
