/*
 * Supplies the intent that DialogConfirm requests through getIntentBroadCast: a
 * Commons.CLOSE_DETAIL_INTENT action marked as sent from "Dialog", carrying the user's isApproved
 * answer.
 */
package com.evlario.funny.free;

import android.content.Intent;

import com.evlario.funny.free.common.Commons;
import com.evlario.funny.free.ui.DialogConfirm;

public class DialogPermissionConfirm extends DialogConfirm {
    @Override
    protected Intent getIntentBroadCast(boolean isApproved) {
        Intent intent = new Intent(Commons.CLOSE_DETAIL_INTENT);
        intent.putExtra("SendFrom", "Dialog");
        intent.putExtra("isApproved", isApproved);
        return intent;
    }
}
