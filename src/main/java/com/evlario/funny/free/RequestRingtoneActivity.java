/*
 * Form screen where the user asks for a new ringtone or an update, entering a name, a singer and
 * an email. The base class calls afterOnCreate, which sets the layout, fonts and label taps before
 * initAds. A submit with a network connection validates the fields and sends one GET built by
 * URLBuilder on a background task. Without a connection, only a toast appears. The
 * msg_after_request toast shows in onPreExecute, before the request runs, and the request's result
 * is never reported to the user.
 */
package com.evlario.funny.free;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evlario.funny.free.common.Commons;
import com.evlario.funny.free.common.InternetChecker;
import com.evlario.funny.free.request.HttpRequest;
import com.evlario.funny.free.request.ModelRequest;
import com.evlario.funny.free.request.URLBuilder;

import java.lang.ref.WeakReference;

public class RequestRingtoneActivity extends BaseAdsActivity implements View.OnClickListener {
    private EditText mEdtName, mEdtSinger, mEdtMail;
    private RadioGroup radioGroup;

    /**
     * Error markers, hidden at the start of every submit and shown again for each field that
     * fails.
     */
    private View emailInvalidated, nameInvalidated;

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_request_new_ring);
        init();
        initAds();
    }

    private void init() {
        Typeface myfont = Typeface.createFromAsset(getAssets(), "fonts/UTMHelve_1.ttf");
        RadioButton radioNewRing = findViewById(R.id.radioButton_newring);
        RadioButton radioUpdate = findViewById(R.id.radioButton_update);
        radioNewRing.setTypeface(myfont);
        radioUpdate.setTypeface(myfont);

        mEdtName = findViewById(R.id.edt_name);
        mEdtSinger = findViewById(R.id.edt_siger);
        mEdtMail = findViewById(R.id.edt_mail);
        mEdtName.setTypeface(myfont);
        mEdtSinger.setTypeface(myfont);
        mEdtMail.setTypeface(myfont);
        radioGroup = findViewById(R.id.radioGroup_seclect);

        nameInvalidated = findViewById(R.id.name_error);
        emailInvalidated = findViewById(R.id.email_error);

        TextView tv_mail = findViewById(R.id.tv_mail);
        TextView tv_singer = findViewById(R.id.tv_singer);
        TextView tv_name = findViewById(R.id.tv_name);

        // Tapping a label moves focus to the field beside it.
        tv_name.setOnClickListener(this);
        tv_singer.setOnClickListener(this);
        tv_mail.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the shared ringtone player when this screen leaves the foreground.
        RingtonePlayer.getInstance().pause();
    }

    public void clickBack(View v) {
        super.onBackPressed();
    }

    public void clickSubmit(View v) {
        if (InternetChecker.isNetworkConnected(getApplicationContext())) {
            boolean isValid = true;
            emailInvalidated.setVisibility(View.GONE);
            nameInvalidated.setVisibility(View.GONE);
            String mail = mEdtMail.getText().toString();
            // Both checks run, so both errors can show at once. The name check runs last, so the
            // name field ends up focused when both fail.
            if (!Commons.isEmailValid(mail)) {
                isValid = false;
                emailInvalidated.setVisibility(View.VISIBLE);
                mEdtMail.requestFocus();
            }
            if (TextUtils.isEmpty(mEdtName.getText().toString())) {
                isValid = false;
                nameInvalidated.setVisibility(View.VISIBLE);
                mEdtName.requestFocus();
            }
            if (isValid) {
                // The request type comes from the radio group, and the field texts are passed as
                // they stand, with the singer allowed to be empty.
                ModelRequest entity = new ModelRequest(getRequestType(), mEdtName.getText(), mEdtSinger.getText(), mEdtMail.getText());
                String requestUrl = URLBuilder.getInstance().getRequestUrl(entity).url();
                new RequestTask(this).execute(requestUrl);
                // The URL was built before this point, so clearing the fields does not affect the
                // request. Only the name and singer are cleared; the email stays for the next
                // request.
                resetForm();
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.internet_disconnected), Toast.LENGTH_LONG).show();
        }

    }

    private void resetForm() {
        mEdtName.setText("");
        mEdtSinger.setText("");
        mEdtName.requestFocus();
    }

    /**
     * Any checked id other than the new-ring button, including no selection, gives "update".
     */
    private String getRequestType() {
        if (radioGroup.getCheckedRadioButtonId() == R.id.radioButton_newring) {
            return "new";
        } else {
            return "update";
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_mail:
                mEdtMail.requestFocus();
                break;
            case R.id.tv_name:
                mEdtName.requestFocus();
                break;
            case R.id.tv_singer:
                mEdtSinger.requestFocus();
                break;
        }
    }

    /**
     * Holds the activity weakly, so the toast appears only if the screen still exists. Request
     * errors are printed and dropped.
     */
    private static class RequestTask extends AsyncTask<String, Integer, Void> {
        private WeakReference<RequestRingtoneActivity> weakReference;

        private RequestTask(RequestRingtoneActivity activity) {
            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                HttpRequest.sendGetServer(params[0], false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            RequestRingtoneActivity activity = weakReference.get();
            if (activity != null) {
                Toast.makeText(activity, activity.getString(R.string.msg_after_request), Toast.LENGTH_LONG).show();
            }
        }
    }
}
