/*
 * Single-method callback that receives the filter text for a search.
 */
package com.evlario.funny.free.listener;

public interface SearchListener {

    void doSearch(String filterText);
}
