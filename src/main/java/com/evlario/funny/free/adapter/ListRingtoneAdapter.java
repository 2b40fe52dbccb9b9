/*
 * Feeds a list with Ringtone rows, recycling each inflated row through a ViewHolder stored as the
 * row's tag. The whole data list is swapped by setDataChange, which redraws. For every row,
 * getView fills the holder from the item at that position, hides the progress bar, and then hands
 * the finished row to the LoadViewListener, if one is set, for further wiring. The listener map is
 * static, so it is shared by every adapter instance and read by anyone through
 * getUpdateEventListeners.
 */
package com.evlario.funny.free.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlario.funny.free.R;
import com.evlario.funny.free.listener.EventListener;
import com.evlario.funny.free.listener.LoadViewListener;
import com.evlario.funny.free.model.Ringtone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rows of ringtones, or of the keyword list: a "search_trends" header (url null) followed by
 * keywords (url ""). The row's tag is its ViewHolder, and the holder's layout carries the
 * Ringtone.
 */
public class ListRingtoneAdapter extends BaseAdapter {
    /**
     * Keyed by the listener's class, so a newer list of the same kind replaces the older one.
     */
    private static final Map<String, EventListener<Ringtone>> updateEventListeners = new ConcurrentHashMap<>();
    private final Activity activity;
    private List<Ringtone> mData;
    private LoadViewListener loadViewListener;

    public ListRingtoneAdapter(Activity activity, List<Ringtone> data) {
        this.activity = activity;
        // A null list becomes an empty one, so getCount never meets null; setDataChange keeps the
        // same rule.
        this.mData = data == null ? new ArrayList<Ringtone>() : data;
    }

    public static Collection<EventListener<Ringtone>> getUpdateEventListeners() {
        return updateEventListeners.values();
    }

    public void addUpdateEventListener(EventListener<Ringtone> listener) {
        // Because the map is static, this registers the listener for every adapter instance, not
        // only this one.
        updateEventListeners.put(listener.getClass().getName(), listener);
    }

    public void setLoadViewListener(LoadViewListener loadViewListener) {
        this.loadViewListener = loadViewListener;
    }

    public void setDataChange(List<Ringtone> data) {
        this.mData = data == null ? new ArrayList<Ringtone>() : data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Ringtone getItem(int position) {
        // An out-of-range position gives null instead of throwing; for example, position 5 on a
        // 5-item list returns null.
        return position >= 0 && position < mData.size() ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Passing the parent with false takes its layout params without attaching the row,
            // since the list attaches it itself.
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_ringtone, parent, false);
            holder = new ViewHolder();
            holder.layout = convertView.findViewById(R.id.layout_item_ringtone);
            holder.imgStatus = convertView.findViewById(R.id.icon_list_ringtone_status);
            holder.tvRingtoneName = convertView.findViewById(R.id.text_ringtone_name);
            holder.btnClick = convertView.findViewById(R.id.btn_click_detail);
            holder.proBarTime = convertView.findViewById(R.id.progress_ringtone_time);
            convertView.setTag(holder);
        } else {
            // A recycled row reuses the holder made when it was first inflated, which skips the
            // findViewById lookups.
            holder = (ViewHolder) convertView.getTag();
        }
        Ringtone ringtone = getItem(position);
        // Position and the layout's tag are reset on every bind, because a recycled row may have
        // shown another item before.
        holder.position = position;
        holder.layout.setTag(ringtone);
        // Hidden on each bind so that a recycled row that showed progress does not keep showing
        // it.
        holder.proBarTime.setVisibility(View.GONE);
        if (ringtone.isRingtone()) {
            holder.tvRingtoneName.setText(ringtone.getName());
            holder.imgStatus.setVisibility(View.VISIBLE);
            // An online ringtone shows the normal icon; any other shows the download-status icon.
            holder.imgStatus.setImageResource(ringtone.isOnline() ? R.drawable.icon_normal : R.drawable.icon_download_status);
            holder.btnClick.setVisibility(View.VISIBLE);
        } else {
            // The header row has no url at all; keyword rows have an empty one.
            holder.tvRingtoneName.setText(ringtone.getUrl() == null
                    ? activity.getString(R.string.search_trends) : ringtone.getName());
            holder.imgStatus.setVisibility(View.GONE);
            holder.btnClick.setVisibility(View.GONE);
        }
        if (loadViewListener != null) {
            // Called on every bind, recycled rows included, and only after the row's content is
            // set.
            loadViewListener.setListener(convertView);
        }
        return convertView;
    }

    /**
     * position holds the last position bound, so it changes whenever the row is recycled.
     */
    public static class ViewHolder {
        public View layout;
        public ImageView imgStatus;
        public TextView tvRingtoneName;
        public View btnClick;
        public ProgressBar proBarTime;
        public int position;
    }
}
