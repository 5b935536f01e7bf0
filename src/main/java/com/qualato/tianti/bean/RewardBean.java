/*
 * One reward that a child account produced for its parent: the child address, the amount credited
 * to the parent, the creation time as a number and as text, and the block height. Setters return
 * this, so the fields the constructor skips can be filled in one chain.
 */
package com.qualato.tianti.bean;

/**
 子用户挖矿领取奖励
 */
public class RewardBean {

    private String childAddress;    //子用户账户地址
    private long rewardParent;   //奖励给父用户的流量
    private String createTimeString;    //时间
    private long createTime;    //时间戳
    private int blockIndex;     //块高

    public RewardBean() {
    }

    /**
     * After this constructor, getRewardParent returns 0 and getCreateTimeString returns null until
     * setRewardParent and setCreateTimeString run.
     */
    public RewardBean(String childAddress, long createTime, int blockIndex) {
        this.childAddress = childAddress;
        this.createTime = createTime;
        this.blockIndex = blockIndex;
    }

    public int getBlockIndex() {
        return blockIndex;
    }

    public String getChildAddress() {
        return childAddress;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getCreateTimeString() {
        return createTimeString;
    }

    public long getRewardParent() {
        return rewardParent;
    }

    public RewardBean setBlockIndex(int blockIndex) {
        this.blockIndex = blockIndex;
        return this;
    }

    public RewardBean setChildAddress(String childAddress) {
        this.childAddress = childAddress;
        return this;
    }

    public RewardBean setCreateTime(long createTime) {
        this.createTime = createTime;
        return this;
    }

    /**
     * The text time is stored apart from createTime and is never derived from it, so the two can
     * disagree if only one of them is updated.
     */
    public RewardBean setCreateTimeString(String createTimeString) {
        this.createTimeString = createTimeString;
        return this;
    }

    public RewardBean setRewardParent(long rewardParent) {
        this.rewardParent = rewardParent;
        return this;
    }


}
