/*
 * Describes one server entry: its address, port, user name, region in two languages, price, online
 * count, the peer it was reached through, a begin and end time, and display and type flags. The
 * bean is created with the default constructor and filled through void setters. equals compares
 * eight identifying fields, and toString prints eleven fields.
 */
package com.qualato.tianti.bean;

public class ServerBean {
    /*服务器ip*/
    private String ip;
    /*服务器port*/
    private int port;
    /*服务器用户名*/
    private String name;
    /*节点名称*/
    private String region;
    /*节点名称(英文)*/
    private String regionEn;
    /*价格*/
    private String price;
    /*在线人数*/
    private int onlineNo;
    /*查询链节点拿到的peer地址*/
    private int peerBeanPort;
    /**
     * Together with peerBeanPort, these three fields describe the peer. peerTime is printed by
     * toString, but equals ignores it.
     */
    private String peerIp;
    private long peerTime;
    private String peerName;
    /*服务器开始时间*/
    private long beginTime;
    /*服务器结束时间*/
    private long endTime;
    /*服务器账号是否有效*/
    private boolean isRediscover;
    /*特殊用途才会有的状态*/
    private boolean showLineOrSpace;
    /*服务器类型(普通和hub)*/
    private int serverType;
    /* 是否需要节点邀请*/
    private boolean inviteProxy;

    /**
     * Two beans are equal when ip, port, name, region, regionEn, peer port, peer ip and peer name
     * all match. Price, online count, times and flags are ignored, so a refreshed entry with a new
     * price or count still equals the old one: online counts of 10 and 12 on otherwise matching
     * beans give true. Any other type of object gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ServerBean) {
            ServerBean other = (ServerBean) obj;
            // The && chain stops at the first mismatch, and ip is checked first. Each string test
            // calls equals on this bean's value, so a null in one of these fields on this side
            // throws a NullPointerException once the chain reaches it, while a null on the other
            // side only gives false.
            if (getIp().equals(other.getIp()) && getPort() == other.getPort() && getName().equals(other.getName())
                    && getRegion().equals(other.getRegion())
                    && getRegionEn().equals(other.getRegionEn())
                    && getPeerBeanPort() == other.getPeerBeanPort()
                    && getPeerIp().equals(other.getPeerIp())
                    && getPeerName().equals(other.getPeerName())
                ) {
                return true;
            }
        }
        return false;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    public int getOnlineNo() {
        return onlineNo;
    }

    public int getPeerBeanPort() {
        return peerBeanPort;
    }

    public String getPeerIp() {
        return peerIp;
    }

    public String getPeerName() {
        return peerName;
    }

    public long getPeerTime() {
        return peerTime;
    }

    public int getPort() {
        return port;
    }

    public String getPrice() {
        return price;
    }

    public String getRegion() {
        return region;
    }

    public String getRegionEn() {
        return regionEn;
    }

    public int getServerType() {
        return serverType;
    }

    public boolean isInviteProxy() {
        return inviteProxy;
    }

    public boolean isRediscover() {
        return isRediscover;
    }

    public boolean isShowLineOrSpace() {
        return showLineOrSpace;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setInviteProxy(boolean inviteProxy) {
        this.inviteProxy = inviteProxy;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOnlineNo(int onlineNo) {
        this.onlineNo = onlineNo;
    }

    public void setPeerIp(String peerIp) {
        this.peerIp = peerIp;
    }

    public void setPeerName(String peerName) {
        this.peerName = peerName;
    }

    /**
     * The setter is named setPeerPort, while the matching getter is getPeerBeanPort.
     */
    public void setPeerPort(int peerBeanPort) {
        this.peerBeanPort = peerBeanPort;
    }

    public void setPeerTime(long peerTime) {
        this.peerTime = peerTime;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * The field is named isRediscover, and its accessors are isRediscover and setRediscover.
     */
    public void setRediscover(boolean rediscover) {
        isRediscover = rediscover;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setRegionEn(String regionEn) {
        this.regionEn = regionEn;
    }

    public void setServerType(int serverType) {
        this.serverType = serverType;
    }

    public void setShowLineOrSpace(boolean showLineOrSpace) {
        this.showLineOrSpace = showLineOrSpace;
    }

    /**
     * Times, flags and server type are not printed.
     */
    @Override
    public String toString() {
        return "ServerBean{" +
                "ip='" + ip + '\'' +
                ", port=" + port +
                ", name='" + name + '\'' +
                ", region='" + region + '\'' +
                ", regionEn='" + regionEn + '\'' +
                ", price='" + price + '\'' +
                ", onlineNo=" + onlineNo +
                ", peerBeanPort=" + peerBeanPort +
                ", peerIp='" + peerIp + '\'' +
                ", peerTime=" + peerTime +
                ", peerName='" + peerName + '\'' +
                '}';
    }
}
