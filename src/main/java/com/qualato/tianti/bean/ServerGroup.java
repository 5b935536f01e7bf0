/*
 * Pairs a server area name with an image id. Both are set at construction and can be replaced
 * through setters, and neither value is checked.
 */
package com.qualato.tianti.bean;

public class ServerGroup {
    private String ServerArea;
    private int ServerImageId;

    public ServerGroup(String serverArea, int serverImageId) {
        ServerArea = serverArea;
        ServerImageId = serverImageId;
    }

    public String getServerArea() {
        return ServerArea;
    }

    public int getServerImageId() {
        return ServerImageId;
    }

    public void setServerArea(String serverArea) {
        ServerArea = serverArea;
    }

    public void setServerImageId(int serverImageId) {
        ServerImageId = serverImageId;
    }
}
