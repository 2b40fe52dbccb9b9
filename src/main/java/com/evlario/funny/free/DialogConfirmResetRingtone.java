/*
 * Confirms a ringtone reset by broadcasting RESET_CONFIRM with the user's choice in the isApproved
 * extra, and shows the reset-ringtone message as its title.
 */
package com.evlario.funny.free;

import android.content.Intent;

import com.evlario.funny.free.common.Commons;
import com.evlario.funny.free.ui.DialogConfirm;

public class DialogConfirmResetRingtone extends DialogConfirm {
    @Override
    protected Intent getIntentBroadCast(boolean approve) {
        Intent intent = new Intent(Commons.RESET_CONFIRM);
        intent.putExtra("isApproved", approve);
        return intent;
    }

    @Override
    protected int getSourceTitleId() {
        return R.string.msg_confirm_reset_ringtone;
    }
}
