/*
 * Holds one installed app's label, package name, icon and a flags value, plus a selected mark that
 * list code can switch on and off. Each setter returns the same instance, so a caller can set
 * several fields in one chained expression.
 */
package com.qualato.tianti.bean;

import android.graphics.drawable.Drawable;

/**
 * 已安装的app信息
 */

public class AppInfo {
    //app名
    private String mAppLabel;
    //包名
    private String mAppPackName;
    //app图标
    private Drawable mAppIcon;
    //记录app是系统还是第三方
    private int mFlags;
    //是否被添加
    private boolean mSelected;


    public AppInfo() {
    }

    /**
     * Only the package name is set here. The label and icon stay null and the flags stay 0, so
     * code using this form must not assume that getAppLabel or getAppIcon return a value.
     */
    public AppInfo(String mAppPackName) {
        this.mAppPackName = mAppPackName;
    }

    public AppInfo(String mAppLabel, String mAppPackName) {
        this.mAppLabel = mAppLabel;
        this.mAppPackName = mAppPackName;
    }

    public AppInfo(String mAppLabel, String mAppPackName, Drawable mAppIcon, int mFlags) {
        this.mAppLabel = mAppLabel;
        this.mAppPackName = mAppPackName;
        this.mAppIcon = mAppIcon;
        this.mFlags = mFlags;

        // This sets mSelected to false explicitly, which is the same value the other constructors
        // leave by default, so every new instance starts unselected.
        this.mSelected = false;
    }

    public Drawable getAppIcon() {
        return mAppIcon;
    }

    public String getAppLabel() {
        return mAppLabel;
    }

    public String getAppPackName() {
        return mAppPackName;
    }

    public int getFlags() {
        return mFlags;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public AppInfo setAppIcon(Drawable mAppIcon) {
        this.mAppIcon = mAppIcon;
        return this;
    }

    public AppInfo setAppLabel(String mAppLabel) {
        this.mAppLabel = mAppLabel;
        return this;
    }

    public AppInfo setAppPackName(String mAppPackName) {
        this.mAppPackName = mAppPackName;
        return this;
    }

    public AppInfo setFlags(int mFlags) {
        this.mFlags = mFlags;
        return this;
    }

    public AppInfo setSelected(boolean mSelected) {
        this.mSelected = mSelected;
        return this;
    }

    /**
     * The icon, flags and selected mark are left out, so two entries that differ only in those
     * print the same text.
     */
    @Override
    public String toString() {
        return "AppInfo{" +
                "mAppLabel='" + mAppLabel + '\'' +
                ", mAppPackName='" + mAppPackName + '\'' +
                '}';
    }
}
