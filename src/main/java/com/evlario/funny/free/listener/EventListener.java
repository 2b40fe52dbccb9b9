/*
 * Callback that receives an Event whose source type matches the listener's type parameter.
 */
package com.evlario.funny.free.listener;

public interface EventListener<T> {

    void onEvent(Event<T> e);
}
