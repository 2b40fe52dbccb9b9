/*
 * Single-method callback that hands one Ringtone model object to its implementer.
 */
package com.evlario.funny.free.listener;

import com.evlario.funny.free.model.Ringtone;

public interface PutRingtoneListener {

    void onListener(Ringtone data);
}
