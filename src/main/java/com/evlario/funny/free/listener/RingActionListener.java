/*
 * Completion callback whose implementation may throw IOException to whoever invokes it.
 */
package com.evlario.funny.free.listener;

import java.io.IOException;

public interface RingActionListener {

    void onCompleted() throws IOException;
}
