/*
 * Reuses DialogConfirm to ask for a network connection, titled with the connect-network message.
 * Approving opens the system Settings screen, and no broadcast intent is supplied.
 */
package com.evlario.funny.free;

import android.content.Intent;
import android.provider.Settings;

import com.evlario.funny.free.ui.DialogConfirm;

public class DialogRequireInternet extends DialogConfirm {

    @Override
    protected int getSourceTitleId() {
        return R.string.msg_toast_connect_network;
    }

    @Override
    protected void processClickedBtn(boolean isApproved) {
        if(isApproved) {
            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 1111);
        }

        // The parent's click handling runs for both answers, after Settings has been launched when
        // the user approved.
        super.processClickedBtn(isApproved);
    }

    @Override
    protected Intent getIntentBroadCast(boolean isApproved) {
        return null;
    }
}
