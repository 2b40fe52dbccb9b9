/*
 * Opens store pages for package ids or web addresses, and builds the exit popup. showPopupExit
 * gets the more-apps list from HttpRequestApps and shows it in a grid whose cells call openApp.
 * openApp reports the click to the model's request URL when there is one, then opens the app. Both
 * popup buttons only dismiss it; the dismiss listener does the broadcasting and finishing, so any
 * other way of closing takes the same path as staying.
 */
package org.ringtone.apprater;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.ringtone.apprater.model.RaterModel;
import org.ringtone.apprater.request.HttpRequestApps;

import java.util.List;

/**
 * Opens store pages, and shows the exit popup with the more apps.
 */
public class AppRater {
    /**
     * Action of the broadcast sent each time the exit popup is dismissed.
     */
    public static final String CLOSE_WAIT = "CLOSE_WAIT";
    private static final String MARKET = "market://details?id=";
    private static final String STORE_WEB = "https://play.google.com/store/apps/details?id=";
    private final RaterModel raterModel;

    private AppRater(RaterModel raterModel) {
        this.raterModel = raterModel;
    }

    public static AppRater newAppRate(RaterModel raterModel) {
        return new AppRater(raterModel);
    }

    /**
     * A web address opens as it is; a package id opens its store page, in the store app when there
     * is one, else on the web.
     */
    public static void openById(Context context, String id) {
        // Trimming first means leading spaces do not stop a web address from being recognised.
        String target = id.trim();
        // Anything starting with http, https included, opens as a web address.
        if (target.startsWith("http")) {
            startView(context, target);
            return;
        }
        try {
            // The market scheme goes to the store app; without one, startActivity throws
            // ActivityNotFoundException and the web page is opened instead.
            startView(context, MARKET + target);
        } catch (ActivityNotFoundException e) {
            startView(context, STORE_WEB + target);
        }
    }

    private static void startView(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A non-Activity context has no task of its own, so NEW_TASK is needed.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Leaving finishes the activity; staying, or any other close, keeps it. Either way the
     * "CLOSE_WAIT" broadcast goes out through the model's context, with "showRater" telling
     * whether back may open the popup again.
     */
    public void showPopupExit() {
        final Context context = raterModel.getContext();
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.apprater_popup_exit);
        final List<JSONObject> apps = HttpRequestApps.getApps();
        GridView grid = dialog.findViewById(R.id.apprater_apps);
        grid.setAdapter(new AppsAdapter(context, apps));
        // A one-element array lets the exit button set a flag that the dismiss listener later
        // reads, since captured locals must be final.
        final boolean[] leave = {false};
        dialog.findViewById(R.id.apprater_btn_stay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.apprater_btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leave[0] = true;
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Intent intent = new Intent(CLOSE_WAIT);
                intent.putExtra("showRater", true);
                context.sendBroadcast(intent);
                // Finishing needs an Activity; with any other context the popup only closes.
                if (leave[0] && context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
        dialog.show();
    }

    private void openApp(Context context, JSONObject app) {
        String requestAppUrl = raterModel.getRequestAppUrl();
        if (requestAppUrl != null) {
            // The request URL is a format string with one slot for the app id; a pattern ending in
            // id=%s with id 7 ends in id=7.
            HttpRequestApps.sendClick(String.format(requestAppUrl, app.optString("id")));
        }
        // packageName may also hold a web address, which openById opens as it is.
        openById(context, app.optString("packageName"));
    }

    /**
     * An inner class rather than a static one, so that its cells can call the outer openApp and
     * the model it uses.
     */
    private class AppsAdapter extends BaseAdapter {
        private final Context context;
        private final List<JSONObject> apps;

        private AppsAdapter(Context context, List<JSONObject> apps) {
            this.context = context;
            this.apps = apps;
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return apps.get(position);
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
            final JSONObject app = getItem(position);
            ((TextView) convertView.findViewById(R.id.text_app_name)).setText(app.optString("name"));
            // The listener is replaced on every bind, so a recycled cell opens the app it shows
            // now.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openApp(context, app);
                }
            });
            return convertView;
        }
    }
}
