/*
 * Carries one update offer: a numeric version code, a display version name, a description and a
 * download URL. The only constructor needs all four values, and the setters return this so fields
 * can be replaced in a chain.
 */
package com.qualato.tianti.bean;

public class AppUpdateBean {
    private int mVersionCode;
    private String mVersionName;
    /*更新描述*/
    private String mDescription;
    /*下载地址*/
    private String mDownloadUrl;

    /**
     * No argument is checked, so each string is stored as passed and getDescription or
     * getDownloadUrl can return null.
     */
    public AppUpdateBean(int mVersionCode, String mVersionName, String mDescription, String mDownloadUrl) {
        this.mVersionCode = mVersionCode;
        this.mVersionName = mVersionName;
        this.mDescription = mDescription;
        this.mDownloadUrl = mDownloadUrl;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    /**
     * mVersionName is never parsed in this class, so this int is the only value here that can
     * order two offers.
     */
    public int getVersionCode() {
        return mVersionCode;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public AppUpdateBean setDescription(String mDescription) {
        this.mDescription = mDescription;
        return this;
    }

    public AppUpdateBean setDownloadUrl(String mDownloadUrl) {
        this.mDownloadUrl = mDownloadUrl;
        return this;
    }

    public AppUpdateBean setVersionCode(int mVersionCode) {
        this.mVersionCode = mVersionCode;
        return this;
    }

    public AppUpdateBean setVersionName(String mVersionName) {
        this.mVersionName = mVersionName;
        return this;
    }
}
