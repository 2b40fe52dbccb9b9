/*
 * Shows one cell per App with its name, and opens that app's package or web address through
 * AppRater.openById when the cell is tapped. setList only swaps the list and does not notify, so a
 * caller must call notifyDataSetChanged itself for the grid to redraw.
 */
package com.evlario.funny.free.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evlario.funny.free.R;
import com.evlario.funny.free.model.App;

import org.ringtone.apprater.AppRater;

import java.util.List;

/**
 * The home screen's more-apps grid; tapping an app opens it.
 */
public class MoreAppAdapter extends BaseAdapter {
    private final Context context;
    private List<App> list;

    public MoreAppAdapter(Context context, List<App> list) {
        this.context = context;
        this.list = list;
    }

    public void setList(List<App> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public App getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_more_app, parent, false);
        }
        final App app = getItem(position);
        ((TextView) convertView.findViewById(R.id.text_app_name)).setText(app.getName());
        // The listener is set on every bind and replaces the one from a recycled cell's earlier
        // item, so a tap opens the app shown now.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppRater.openById(context, app.getPackageName());
            }
        });
        return convertView;
    }
}
