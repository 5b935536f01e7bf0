/*
 * Holds one cached server entry: the fields a ServerBean carries, plus records of when it was
 * found and last connected, counts of successful and failed connects, and a database key. Most
 * setters write the field here and then the same value into the attached ServerBean, so the two
 * match while that bean exists. The no-argument and region/name constructors create that bean. The
 * copying constructor only reads a given ServerBean into the fields and builds the key from its
 * region and ip.
 */
package com.qualato.tianti.bean;

public class ServerCacheBean {
    private String ip;
    private int port;
    private String name;
    private String region;
    private String regionEn;
    private String price;
    private int onlineNo;
    private int peerBeanPort;
    private String peerIp;
    private long peerTime;
    private String peerName;


    /**
     * findTime, lastConnectTime, the two counters, databasePrimaryKey and isRediscover stay on
     * this object only, since their setters do not touch serverBean.
     */
    private long findTime;
    private long lastConnectTime;
    private int successfulConnectCount;
    private int failedConnectCount;
    private String databasePrimaryKey;
    private boolean isRediscover;
    private long beginTime;
    private long endTime;
    private boolean inviteProxy;

    /**
     * Mirror that the forwarding setters keep in step. It stays null when the copying constructor
     * is used, and then those setters change only this object.
     */
    private ServerBean serverBean;


    public long getBeginTime() {
        return beginTime;
    }

    public String getDatabasePrimaryKey() {
        return databasePrimaryKey;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getFailedConnectCount() {
        return failedConnectCount;
    }

    public long getFindTime() {
        return findTime;
    }

    public String getIp() {
        return ip;
    }

    public long getLastConnectTime() {
        return lastConnectTime;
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

    /**
     * Returns the held bean itself, so changes made through it do not reach this object's own
     * fields.
     */
    public ServerBean getServerBean() {
        return serverBean;
    }

    public int getSuccessfulConnectCount() {
        return successfulConnectCount;
    }

    public boolean isInviteProxy() {
        return inviteProxy;
    }

    public boolean isRediscover() {
        return isRediscover;
    }

    /**
     * Like every forwarding setter, this updates the field first and then the mirror, but only if
     * one exists.
     */
    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
        if (serverBean != null) {
            serverBean.setBeginTime(beginTime);
        }
    }

    public void setDatabasePrimaryKey(String databasePrimaryKey) {
        this.databasePrimaryKey = databasePrimaryKey;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
        if (serverBean != null) {
            serverBean.setEndTime(endTime);
        }
    }

    public void setFailedConnectCount(int failedConnectCount) {
        this.failedConnectCount = failedConnectCount;
    }

    public void setFindTime(long findTime) {
        this.findTime = findTime;
    }

    public void setInviteProxy(boolean inviteProxy) {
        this.inviteProxy = inviteProxy;
        if (serverBean != null) {
            serverBean.setInviteProxy(inviteProxy);
        }
    }

    public void setIp(String ip) {
        this.ip = ip;
        if (serverBean != null) {
            serverBean.setIp(ip);
        }
    }

    public void setLastConnectTime(long lastConnectTime) {
        this.lastConnectTime = lastConnectTime;
    }

    public void setName(String name) {
        this.name = name;
        if (serverBean != null) {
            serverBean.setName(name);
        }
    }

    public void setOnlineNo(int onlineNo) {
        this.onlineNo = onlineNo;
        if (serverBean != null) {
            serverBean.setOnlineNo(onlineNo);
        }
    }

    /**
     * The mirror names this value its peer port, so it goes to setPeerPort.
     */
    public void setPeerBeanPort(int peerBeanPort) {
        this.peerBeanPort = peerBeanPort;
        if (serverBean != null) {
            serverBean.setPeerPort(peerBeanPort);
        }
    }

    public void setPeerIp(String peerIp) {
        this.peerIp = peerIp;
        if (serverBean != null) {
            serverBean.setPeerIp(peerIp);
        }
    }

    public void setPeerName(String peerName) {
        this.peerName = peerName;
        if (serverBean != null) {
            serverBean.setPeerName(peerName);
        }
    }

    public void setPeerTime(long peerTime) {
        this.peerTime = peerTime;
        if (serverBean != null) {
            serverBean.setPeerTime(peerTime);
        }
    }

    public void setPort(int port) {
        this.port = port;
        if (serverBean != null) {
            serverBean.setPort(port);
        }
    }

    public void setPrice(String price) {
        this.price = price;
        if (serverBean != null) {
            serverBean.setPrice(price);
        }
    }

    public void setRediscover(boolean rediscover) {
        isRediscover = rediscover;
    }

    public void setRegion(String region) {
        this.region = region;
        if (serverBean != null) {
            serverBean.setRegion(region);
        }
    }

    public void setRegionEn(String regionEn) {
        this.regionEn = regionEn;
        if (serverBean != null) {
            serverBean.setRegionEn(regionEn);
        }
    }

    public void setSuccessfulConnectCount(int successfulConnectCount) {
        this.successfulConnectCount = successfulConnectCount;
    }

    /**
     * Starts with an empty mirror, so every forwarding setter has somewhere to write.
     */
    public ServerCacheBean() {
        serverBean = new ServerBean();
    }

    /**
     * Sets the three values both here and in a fresh mirror, so they match from the start.
     */
    public ServerCacheBean(String region, String regionEn, String name) {
        this.region = region;
        this.regionEn = regionEn;
        this.name = name;

        serverBean = new ServerBean();
        serverBean.setRegion(region);
        serverBean.setRegionEn(regionEn);
        serverBean.setName(name);
    }

    /**
     * The serverBean argument is read but not attached, so the serverBean field stays null. A null
     * argument throws at the first getter.
     */
    public ServerCacheBean(ServerBean serverBean, long findTime, long lastConnectTime, int successfulConnectCount,
                           int failedConnectCount) {
        this.ip = serverBean.getIp();
        this.port = serverBean.getPort();
        this.name = serverBean.getName();
        this.region = serverBean.getRegion();
        this.regionEn = serverBean.getRegionEn();
        this.price = serverBean.getPrice();
        this.onlineNo = serverBean.getOnlineNo();
        this.peerBeanPort = serverBean.getPeerBeanPort();
        this.peerIp = serverBean.getPeerIp();
        this.peerTime = serverBean.getPeerTime();
        this.peerName = serverBean.getPeerName();

        this.findTime = findTime;
        this.lastConnectTime = lastConnectTime;
        this.successfulConnectCount = successfulConnectCount;
        this.failedConnectCount = failedConnectCount;
        // Java string concatenation turns a null region or ip into the text "null" inside the key.
        this.databasePrimaryKey = serverBean.getRegion() + " " + serverBean.getIp();
        this.isRediscover = serverBean.isRediscover();

        // The times and the proxy flag are copied from the bean rather than taken as arguments.
        this.beginTime = serverBean.getBeginTime();
        this.endTime = serverBean.getEndTime();
        this.inviteProxy = serverBean.isInviteProxy();
    }


    @Override
    public String toString() {
        // Leaves out databasePrimaryKey, isRediscover, beginTime, endTime, inviteProxy and
        // serverBean.
        return "ServerCacheBean{" +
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
                ", findTime=" + findTime +
                ", lastConnectTime=" + lastConnectTime +
                ", successfulConnectCount=" + successfulConnectCount +
                ", failedConnectCount=" + failedConnectCount +
                '}';
    }
}
