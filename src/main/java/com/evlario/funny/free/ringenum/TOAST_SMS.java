/*
 * Pairs each save target with the string resources shown on success and on failure.
 */
package com.evlario.funny.free.ringenum;

import com.evlario.funny.free.R;

public enum TOAST_SMS {
    RINGTONE(R.string.default_ringtone_success,R.string.default_ringtone_error),
    NOTIFICATION(R.string.default_notification_success,R.string.default_notification_error),
    ALARM(R.string.default_alarm_success,R.string.default_alarm_error),
    DOWNLOAD(R.string.download_success,R.string.download_error);
    private int nok;
    private  int ok;

    /**
     * Each constant passes the success resource first, then the error one.
     */
    TOAST_SMS(int ok, int nok) {
        this.ok = ok;
        this.nok = nok;
    }

    public int getNok() {
        return nok;
    }

    public int getOk() {
        return ok;
    }

}
