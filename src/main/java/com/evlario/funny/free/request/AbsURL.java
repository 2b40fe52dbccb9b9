/*
 * URL builders supply their address via url(); toString returns it.
 */
package com.evlario.funny.free.request;

public abstract class AbsURL {
    public abstract String url();
    @Override
    public String toString() {
        return url();
    }
}
