/*
 * Single-method callback that hands an Integer current position to its implementer.
 */
package com.evlario.funny.free.listener;

public interface FragmentListener {

    void onListener(Integer currentPosition);
}
