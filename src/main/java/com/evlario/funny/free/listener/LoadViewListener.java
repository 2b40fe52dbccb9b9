/*
 * Single-method callback that passes an Android View to its implementer.
 */
package com.evlario.funny.free.listener;

import android.view.View;

public interface LoadViewListener {

    void setListener(View view);
}
