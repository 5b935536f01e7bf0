/*
 * One day's record for a single torrent: its day label, name, hash, time, flow, file size, file
 * count, state and chain height. There is no constructor with arguments, so every field starts as
 * null or 0. Fields are filled through setters that return this, so a query can build a row in one
 * chained expression. DailyStatsRepository.getRecordsByDay returns lists of this type.
 */
package com.qualato.tianti.bean;

/**
 * 当天种子记录信息
 */
public class RecordBean {
    /*种子的日期*/
    private String torrentDay;
    /*种子名称*/
    private String torrentName;
    /*种子HASH*/
    private String torrentHash;
    /*种子创建/下载时间*/
    private long torrentTime;
    /*种子的流量*/
    private long torrentFlow;
    /*种子的大小*/
    private long torrentFileSize;
    /*种子的文件数量*/
    private long torrentFileCount;
    /*种子的状态*/
    private long torrentState;
    /*链高*/
    private int underIndex;

    public String getTorrentDay() {
        return torrentDay;
    }

    public long getTorrentFileCount() {
        return torrentFileCount;
    }

    public long getTorrentFileSize() {
        return torrentFileSize;
    }

    public long getTorrentFlow() {
        return torrentFlow;
    }

    public String getTorrentHash() {
        return torrentHash;
    }

    public String getTorrentName() {
        return torrentName;
    }

    /**
     * No state values are defined in this class. The value is whatever was passed to
     * setTorrentState, and it is a long like the state parameter of
     * DailyStatsRepository.insertRecord and updateState.
     */
    public long getTorrentState() {
        return torrentState;
    }

    public long getTorrentTime() {
        return torrentTime;
    }

    /**
     * This is an int, while the flow, size and count fields are long.
     */
    public int getUnderIndex() {
        return underIndex;
    }

    public RecordBean setTorrentDay(String torrentDay) {
        this.torrentDay = torrentDay;
        return this;
    }

    public RecordBean setTorrentFileCount(long torrentFileCount) {
        this.torrentFileCount = torrentFileCount;
        return this;
    }

    public RecordBean setTorrentFileSize(long torrentFileSize) {
        this.torrentFileSize = torrentFileSize;
        return this;
    }

    public RecordBean setTorrentFlow(long torrentFlow) {
        this.torrentFlow = torrentFlow;
        return this;
    }

    public RecordBean setTorrentHash(String torrentHash) {
        this.torrentHash = torrentHash;
        return this;
    }

    public RecordBean setTorrentName(String torrentName) {
        this.torrentName = torrentName;
        return this;
    }

    public RecordBean setTorrentState(long torrentState) {
        this.torrentState = torrentState;
        return this;
    }

    public RecordBean setTorrentTime(long torrentTime) {
        this.torrentTime = torrentTime;
        return this;
    }

    public RecordBean setUnderIndex(int underIndex) {
        this.underIndex = underIndex;
        return this;
    }

    /**
     * torrentTime is quoted even though it is a number, for example torrentName='a',
     * torrentTime='1000'. The hash, flow, size and state fields are not printed.
     */
    @Override
    public String toString() {
        return "RecordBean{" +
                "torrentName='" + torrentName + '\'' +
                ", torrentTime='" + torrentTime + '\'' +
                '}';
    }
}
