/*
 * Lists the targets a sound can be saved as and, for each, the MediaStore flag column, the
 * RingtoneManager type, the folder name, the toast message pair, a short name and the preference
 * key. Getters expose these values, and the toast ids come from TOAST_SMS.
 */
package com.evlario.funny.free.ringenum;

import android.media.RingtoneManager;
import android.provider.MediaStore;

import com.evlario.funny.free.reference.RingtonePreferences.ReferenceKey;

public enum  SET_TYPE {
    RINGTONE(MediaStore.Audio.AudioColumns.IS_RINGTONE, RingtoneManager.TYPE_RINGTONE,"Ringtones",TOAST_SMS.RINGTONE,"SetPhoneRing", ReferenceKey.KEY_SAME_PHONE),
    NOTIFICATION(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION,"notifications",TOAST_SMS.NOTIFICATION,"SetSMSRing", ReferenceKey.KEY_SAVE_NOTIFI),
    ALARM(MediaStore.Audio.AudioColumns.IS_ALARM, RingtoneManager.TYPE_ALARM,"alarms",TOAST_SMS.ALARM,"SetAlarmRing", ReferenceKey.KEY_SAVE_ALARM),
    /**
     * DOWNLOAD reuses the ringtone flag column and uses the plain key "download" rather than a
     * ReferenceKey constant.
     */
    DOWNLOAD(MediaStore.Audio.AudioColumns.IS_RINGTONE, 10000, "Download",TOAST_SMS.DOWNLOAD,"DownloadRing", "download"),;
    
    private String type;
    private int media_type = 0;
    private TOAST_SMS toast_sms;
    private String folder;
    private String shortName;
    private String keySave;
    
    SET_TYPE(String type, int media_type, String folder, TOAST_SMS toast_sms, String shortName, String keySave) {
        this.type = type;
        this.media_type = media_type;
        this.toast_sms = toast_sms;
        this.folder = folder;
        this.shortName = shortName;
        this.keySave = keySave;
    }

    public String getKeySave() {
        return keySave;
    }

    public String getType() {
        return type;
    }

    /**
     * Drops the is_ prefix from the column name, so the is_alarm column of ALARM becomes alarm.
     */
    public String getValueType(){
        return type.replace("is_","");
    }
    public int getMediaType() {
        return media_type;
    }

    /**
     * Message ids are delegated to the TOAST_SMS constant: getOk gives the success message and
     * getNok the error message.
     */
    public int getNok() {
        return toast_sms.getNok();
    }

    public int getOk() {
        return toast_sms.getOk();
    }

    public String getFolder() {
        return folder;
    }

    public String shortName() {
        return this.shortName;
    }

}
