/*
 * Holds a record made of an id, an integer version, an account string and a HotLabelData payload,
 * all set together by the constructor and each replaceable through its setter. toString prints all
 * four fields, leaving the payload's text to HotLabelData's own toString.
 */
package com.qualato.search.bean;

public class HotLabelResult {

    private String id;
    private int version;
    private String account;
    private HotLabelData data;

    public HotLabelResult(String id, int version, String account, HotLabelData data) {
        this.id = id;
        this.version = version;
        this.account = account;
        this.data = data;
    }

    public String getAccount() {
        return account;
    }

    public HotLabelData getData() {
        return data;
    }

    public String getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setData(HotLabelData data) {
        this.data = data;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Quotes id and account with single quotes; a null value appears as 'null' through string
     * concatenation.
     */
    @Override
    public String toString() {
        return "HotLabelResult{" +
                "id='" + id + '\'' +
                ", version=" + version +
                ", account='" + account + '\'' +
                ", data=" + data +
                '}';
    }
}
