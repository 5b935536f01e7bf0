/*
 * One transaction as shown in a list: its date and time as separate strings, its amount, its lock
 * height, its block height and a creation timestamp. Setters return this for chaining.
 */
package com.qualato.tianti.bean;

public class RecordTransactionBean {
    /*该笔交易发生日期*/
    private String mDate;
    /*该笔交易发生时间*/
    private String mTime;
    /*该笔交易数额*/
    private long mFlow;
    /*该笔交易锁定高度*/
    private int mLockIndex;
    /*队交易的块高度*/
    private int mBlockIndex;
    /*交易生成的时间*/
    private long mCreateTime;

    public RecordTransactionBean() {
    }

    /**
     * mCreateTime is not an argument here. Code that sorts or filters on getCreateTime must call
     * setCreateTime first, or every entry reads 0.
     */
    public RecordTransactionBean(String date, String time, long flow, int lockIndex, int blockIndex) {
        mDate = date;
        mTime = time;
        mFlow = flow;
        mLockIndex = lockIndex;
        mBlockIndex = blockIndex;
    }

    public int getBlockIndex() {
        return mBlockIndex;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public String getDate() {
        return mDate;
    }

    public long getFlow() {
        return mFlow;
    }

    /**
     * The lock height and block height are separate ints, and this class keeps no rule between
     * them.
     */
    public int getLockIndex() {
        return mLockIndex;
    }

    public String getTime() {
        return mTime;
    }

    public RecordTransactionBean setBlockIndex(int blockIndex) {
        this.mBlockIndex = blockIndex;
        return this;
    }

    public RecordTransactionBean setCreateTime(long createTime) {
        this.mCreateTime = createTime;
        return this;
    }

    public RecordTransactionBean setDate(String date) {
        this.mDate = date;
        return this;
    }

    public RecordTransactionBean setFlow(long flow) {
        this.mFlow = flow;
        return this;
    }

    public RecordTransactionBean setLockIndex(int lockIndex) {
        this.mLockIndex = lockIndex;
        return this;
    }

    public RecordTransactionBean setTime(String time) {
        this.mTime = time;
        return this;
    }

    /**
     * Both heights and mCreateTime are left out of the printed text.
     */
    @Override
    public String toString() {
        return "RecordTransactionBean{" +
                "mDate='" + mDate + '\'' +
                ", mTime='" + mTime + '\'' +
                ", mFlow=" + mFlow +
                '}';
    }
}
