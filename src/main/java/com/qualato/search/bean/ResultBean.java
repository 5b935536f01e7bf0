/*
 * Holds one page of a search response as filled by Gson from JSON: the RawBean rows plus counts
 * named allSize, pageNumber and total. MyViewModel reads only rows and total, treating total as
 * the number of pages.
 */
package com.qualato.search.bean;

import java.util.List;

public class ResultBean {

    private int allSize;
    private List<RawBean> rows;
    private int pageNumber;
    private int total;

    public int getAllSize() {
        return allSize;
    }

    public List<RawBean> getRows() {
        return rows;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getTotal() {
        return total;
    }

    public void setAllSize(int allSize) {
        this.allSize = allSize;
    }

    public void setRows(List<RawBean> rows) {
        this.rows = rows;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
