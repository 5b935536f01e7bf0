/*
 * Summary row for one day in a grouped list: the day label, the total flow, the number of child
 * entries and whether the row is expanded. Setters return this for chaining, and
 * DailyStatsRepository.getDayItems returns a list of these rows. toString prints all four fields.
 */
package com.qualato.tianti.bean;

public class RecordItemBean {
    /*记录项目显示 日期*/
    private String mRecordDay;
    /*记录项目显示 流量*/
    private long mRecordFlow;
    /*记录项目中 副项目数目*/
    private int mRecordItemCount;
    /*项目是否打开*/
    private boolean mIsOpen;

    /**
     * The open flag starts as false, so rows built with this constructor start collapsed.
     */
    public RecordItemBean() {
    }

    public RecordItemBean(String recordDay, long recordFlow, int recordItemCount, boolean isOpen) {
        mRecordDay = recordDay;
        mRecordFlow = recordFlow;
        mRecordItemCount = recordItemCount;
        mIsOpen = isOpen;
    }

    public String getRecordDay() {
        return mRecordDay;
    }

    public long getRecordFlow() {
        return mRecordFlow;
    }

    public int getRecordItemCount() {
        return mRecordItemCount;
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    /**
     * Only the flag changes. The count and flow stay as they are, so expanding a row does not load
     * or count its child entries here.
     */
    public RecordItemBean setOpen(boolean open) {
        this.mIsOpen = open;
        return this;
    }

    public RecordItemBean setRecordDay(String recordDay) {
        this.mRecordDay = recordDay;
        return this;
    }

    public RecordItemBean setRecordFlow(long recordFlow) {
        this.mRecordFlow = recordFlow;
        return this;
    }

    public RecordItemBean setRecordItemCount(int recordItemCount) {
        this.mRecordItemCount = recordItemCount;
        return this;
    }

    @Override
    public String toString() {
        return "RecordItemBean{" +
                "mRecordDay='" + mRecordDay + '\'' +
                ", mRecordFlow=" + mRecordFlow +
                ", mRecordItemCount=" + mRecordItemCount +
                ", mIsOpen=" + mIsOpen +
                '}';
    }
}
