/*
 * Base for yes/no screens. Subclasses supply the broadcast for each answer and may override the
 * message, while the buttons route both answers through processClickedBtn.
 */
package com.evlario.funny.free.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evlario.funny.free.R;

/**
 * A yes/no dialog screen. The answer goes out as the broadcast that getIntentBroadCast builds,
 * when it builds one, and the dialog closes.
 */
public abstract class DialogConfirm extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
        ((TextView) findViewById(R.id.text_confirm_message)).setText(getSourceTitleId());
        findViewById(R.id.btn_confirm_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processClickedBtn(true);
            }
        });
        findViewById(R.id.btn_confirm_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processClickedBtn(false);
            }
        });
    }

    /**
     * Subclasses override this to show another message; the default is the permission prompt.
     */
    protected int getSourceTitleId() {
        return R.string.msg_confirm_permission;
    }

    /**
     * Returning null sends nothing, and the dialog still closes.
     */
    protected abstract Intent getIntentBroadCast(boolean approved);

    protected void processClickedBtn(boolean approved) {
        Intent intent = getIntentBroadCast(approved);
        if (intent != null) {
            sendBroadcast(intent);
        }
        // Runs after the broadcast for both answers, so each tap closes the screen.
        finish();
    }
}
