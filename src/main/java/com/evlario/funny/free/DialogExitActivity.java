/*
 * Shows an exit dialog that asks the user to rate the app, with each button given a
 * RateClickListener tagged by one of the RATE_ keys. Yes, Later, Send and Cancel each show a
 * thanks toast and call finishAffinity, while No keeps the dialog open and swaps the buttons for a
 * feedback form with Send and Cancel. Later stores false under KEY_SAVE_DONT_SHOW_AGAIN, and Yes
 * and No store true. Send hands non-blank feedback to a background task, and onDestroy sets
 * StartActivity's rater flag on every way out.
 */
package com.evlario.funny.free;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evlario.funny.free.reference.RingtonePreferences;
import com.evlario.funny.free.reference.RingtonePreferences.ReferenceKey;
import com.evlario.funny.free.request.HttpGetService;

import org.ringtone.apprater.AppRater;

public class DialogExitActivity extends AppCompatActivity {

    private Button btnYes, btnSend, btnLater,btnCancel,btnNo;
    private EditText feedback;

    private final static String RATE_YES = "Yes";
    private final static String RATE_LATER = "Later";
    private final static String RATE_NO = "No";
    private final static String RATE_SEND = "Send";
    private final static String RATE_CANCEL = "Cancel";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Clearing the bundle before super.onCreate means the framework restores no saved state,
        // so a recreated dialog starts again from its first button set.
        if (savedInstanceState != null)
            savedInstanceState.clear();
        super.onCreate(savedInstanceState);

        // Window features have to be requested before setContentView adds content.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_exit);
        initView();
    }

    /**
     * Each listener carries its RATE_ constant, and onClick compares that key to pick the action.
     */
    private void initView() {

        feedback = findViewById(R.id.feedbackForm);
        btnNo = findViewById(R.id.btn_rate_no);
        btnNo.setOnClickListener(new RateClickListener(RATE_NO));
        btnYes = findViewById(R.id.btn_rate_yes);
        btnYes.setOnClickListener(new RateClickListener(RATE_YES));
        btnLater = findViewById(R.id.btn_rate_later);
        btnLater.setOnClickListener(new RateClickListener(RATE_LATER));
        btnSend = findViewById(R.id.btn_rate_send);
        btnSend.setOnClickListener(new RateClickListener(RATE_SEND));
        btnCancel = findViewById(R.id.btn_rate_cancel);
        btnCancel.setOnClickListener(new RateClickListener(RATE_CANCEL));
    }

    @Override
    protected void onDestroy() {
        // This runs on every exit path, including a back press, which no button listener handles.
        StartActivity.setIsShowRater(true);
        super.onDestroy();
    }

    private class RateClickListener implements View.OnClickListener {
        /**
         * An unknown key matches no branch in onClick, so the click does nothing.
         */
        private String keyRate = "";

        public RateClickListener(String keyRate) {
            this.keyRate = keyRate;
        }

        @Override
        public void onClick(View v) {
            final Activity activity = DialogExitActivity.this;
            // Later stores false under KEY_SAVE_DONT_SHOW_AGAIN, the only branch that does so.
            if (keyRate.equals(RATE_LATER)) {
                RingtonePreferences.getInstance().putBoolean(ReferenceKey.KEY_SAVE_DONT_SHOW_AGAIN, false);
                Toast.makeText(activity,R.string.thanks_for_use,Toast.LENGTH_LONG).show();
                finishAffinity();
            } else if (keyRate.equals(RATE_YES)) {
                RingtonePreferences.getInstance().putBoolean(ReferenceKey.KEY_SAVE_DONT_SHOW_AGAIN, true);
                Toast.makeText(activity,R.string.thanks_for_use,Toast.LENGTH_LONG).show();
                // Opens the rating page for this app's own package through AppRater, then records
                // a ClickRateApp event on MainApplication.
                AppRater.openById(activity, activity.getPackageName());
                MainApplication app = (MainApplication) activity.getApplication();
                app.recordEvent("ClickRateApp","ClickRateApp","1");
                finishAffinity();
            } else if (keyRate.equals(RATE_NO)){
                // No does not finish the activity; the dialog stays up as a feedback form, and
                // only Send or Cancel close it.
                showFeedBack();
                RingtonePreferences.getInstance().putBoolean(ReferenceKey.KEY_SAVE_DONT_SHOW_AGAIN, true);
            } else if (keyRate.equals(RATE_SEND)){
                String feedBackMsg = feedback.getText().toString();
                // isEmpty catches an empty field, and the trim check skips text that is only
                // whitespace, so "   " trims to length 0 and no task starts. The toast and finish
                // still run either way.
                if (!TextUtils.isEmpty(feedBackMsg) && feedBackMsg.trim().length() > 0)
                    new SendFeedbackTask().execute(feedBackMsg);
                Toast.makeText(activity,R.string.thanks_for_use,Toast.LENGTH_LONG).show();
                finishAffinity();
            } else if (keyRate.equals(RATE_CANCEL)){
                Toast.makeText(activity,R.string.thanks_for_use,Toast.LENGTH_LONG).show();
                finishAffinity();
            }
        }
    }

    /**
     * Send, Cancel and the feedback field become visible, the three rating buttons are removed
     * from the layout, and the message text becomes the rate title.
     */
    private void showFeedBack() {
        btnSend.setVisibility(View.VISIBLE);
        btnCancel.setVisibility(View.VISIBLE);

        btnLater.setVisibility(View.GONE);
        btnYes.setVisibility(View.GONE);
        btnNo.setVisibility(View.GONE);
        feedback.setVisibility(View.VISIBLE);
        TextView txtMessageDialog = findViewById(R.id.txtMessageDialog);
        txtMessageDialog.setText(getString(R.string.rate_title));
    }

    /**
     * Being a static nested class, it holds no reference to the activity, which is already
     * finishing while the request runs.
     */
    private static class SendFeedbackTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            HttpGetService.sendFeedback(params[0]);
            return null;
        }
    }
}
