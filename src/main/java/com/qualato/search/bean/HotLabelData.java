/*
 * Holds the list of hot search terms, read through getHotSearch.
 */
package com.qualato.search.bean;

import java.util.List;

public class HotLabelData {

    private List<String> hotSearch;

    public List<String> getHotSearch() {
        return hotSearch;
    }
}
