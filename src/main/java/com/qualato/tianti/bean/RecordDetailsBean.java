/*
 * One entry in the flow ledger: a type code, a source label, a time kept both as text and as a
 * long, a flow amount and a user account key. getFlowString turns the type and flow into a signed
 * size string, and getSource wraps the source in brackets for display.
 * DailyStatsRepository.queryFlowDetails, FlowCalculator.getRewardRecords and
 * TransactionRecordRepository.getRecordDetails return lists of this type.
 */
package com.qualato.tianti.bean;

import com.qualato.tianti.AppResources;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.storage.SizeFormatter;

/**
 * 详细流量记录
 */
public class RecordDetailsBean {
    /**
     * These two labels are read from the app's string resources when the class is first
     * initialized. DHTApplication.getApp() must therefore already return the application by then,
     * and each label keeps the text it had at that moment. SOURCE_VPN and SOURCE_TRANSFER are
     * fixed literals.
     */
    public static final String SOURCE_DIG =
            DHTApplication.getApp().getString(AppResources.StringRes.record_income);
    public static final String SOURCE_TRANSFER_OUTPUT =
            DHTApplication.getApp().getString(AppResources.StringRes.record_pay);
    public static final String SOURCE_VPN = "VPN";
    public static final String SOURCE_TRANSFER = "转账";

    /*收益类型:挖矿收益TYPE_INCOME_DIG
    *         好友挖矿TYPE_INCOME_FRIEND_DIG
    *         VPN流量 TYPE_EXPENDITURE_VPN
    * */
    private int mDetailsType;
    /*记录来源*/
    private String mSource;
    /*记录时间*/
    private String mTimeString;
    private long mTime;
    /*记录流量*/
    private long mFlow;
    /*用户账户表主键*/
    private String mUserAccount;

    /**
     * Types 0 and 1 are income, and 2, 3 and 4 are spending. getFlowString gives a plus sign only
     * to 0 and 1, so any other value, including an unknown one, is shown as spending.
     */
    public static final int TYPE_INCOME_DIG = 0;
    public static final int TYPE_INCOME_FRIEND_DIG = 1;
    public static final int TYPE_EXPENDITURE = 2;
    public static final int TYPE_EXPENDITURE_VPN = 3;
    public static final int TYPE_EXPENDITURE_TRANSFER = 4;

    public RecordDetailsBean() {
    }

    /**
     * Only the text time is set here. mTime stays 0 and mUserAccount stays null until their
     * setters run.
     */
    public RecordDetailsBean(int detailsType, String source, String time, long flow) {
        mDetailsType = detailsType;
        mSource = source;
        mTimeString = time;
        mFlow = flow;
    }

    public int getDetailsType() {
        return mDetailsType;
    }

    public long getFlow() {
        return mFlow;
    }

    /**
     * Income formats mFlow as it is, while every other type formats its absolute value after a
     * minus sign, so spending looks the same whether stored as positive or negative. For example,
     * type 3 with flow -2048 and type 3 with flow 2048 both give "-" followed by the formatted
     * 2048. Income takes no absolute value, so a negative income flow is written after the plus
     * sign as SizeFormatter formats it.
     */
    public String getFlowString() {
        String sizeString;
        if (mDetailsType == TYPE_INCOME_FRIEND_DIG || mDetailsType == TYPE_INCOME_DIG) {
            sizeString = "+" + SizeFormatter.formatSize(mFlow);
        } else {
            sizeString = "-" + SizeFormatter.formatSize(Math.abs(mFlow));
        }
        return sizeString;
    }

    /**
     * A null source prints as "[null]".
     */
    public String getSource() {
        return "[" + mSource + "]";
    }

    public long getTime() {
        return mTime;
    }

    public String getTimeString() {
        return mTimeString;
    }

    public String getUserAccount() {
        return mUserAccount;
    }

    public void setDetailsType(int detailsType) {
        mDetailsType = detailsType;
    }

    public void setFlow(long flow) {
        mFlow = flow;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public void setTimeString(String timeString) {
        mTimeString = timeString;
    }

    public void setUserAccount(String userAccount) {
        mUserAccount = userAccount;
    }

}
