/*
 * Records one mining round built around a PeerTask. The task is given at construction, and four
 * text fields for node, return time, hit and run time are filled later through setters. Each text
 * getter returns an empty string while its field is still null, so display code can show the bean
 * before the round ends.
 */
package com.qualato.tianti.bean;

import com.qualato.tianti.dht.PeerTask;

/**
 * 某一次挖矿记录
 */
public class DigInfoBean {
    /**
     * 任务请求 节点
     */
    private String mTaskNode;
    /**
     * 任务请求 返回时间
     */
    private String mTaskReturn;
    /**
     * 任务请求 命中
     */
    private String mTaskHit;
    /**
     * 任务 运行时间
     */
    private String mTaskTime;
    /**
     * get peer 任务对象
     */
    private PeerTask mGetPeersTask;

    public DigInfoBean(PeerTask getPeersTask) {
        this.mGetPeersTask = getPeersTask;
    }

    public PeerTask getGetPeersTask() {
        return mGetPeersTask;
    }

    public String getTaskHit() {
        // Null is mapped to "" here, and a setter given "" also stores "", so callers cannot tell
        // an unset field from one that was set to empty.
        if (mTaskHit==null)return "";
        return mTaskHit;
    }

    public String getTaskNode() {
        if (mTaskNode==null)return "";
        return mTaskNode;
    }

    public String getTaskReturn() {
        if (mTaskReturn==null)return "";
        return mTaskReturn;
    }

    public String getTaskTime() {
        if (mTaskTime==null)return "";
        return mTaskTime;
    }

    /**
     * Unlike the text getters, getGetPeersTask has no fallback, and this setter accepts null.
     */
    public void setGetPeersTask(PeerTask getPeersTask) {
        mGetPeersTask = getPeersTask;
    }

    public void setTaskHit(String taskHit) {
        mTaskHit = taskHit;
    }

    public void setTaskNode(String taskNode) {
        mTaskNode = taskNode;
    }

    public void setTaskReturn(String taskReturn) {
        mTaskReturn = taskReturn;
    }

    public void setTaskTime(String taskTime) {
        mTaskTime = taskTime;
    }
}
