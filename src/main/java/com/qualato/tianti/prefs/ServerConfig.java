/*
 * Stores search and server state in the "server_config" preferences: the last search time, the
 * found peers as one Gson JSON string, the chosen VPN server's fields, the protocol server's host
 * and port, and a charset flag. saveServer and loadServer use the same set of keys, so a field
 * added to one must also be added to the other. loadServer uses empty strings, 0 and false for
 * missing keys, and always sets onlineNo to 0 and rediscover to true instead of reading them from
 * storage. Every write commits synchronously, and a static flag allows only one instance per
 * process.
 */
package com.qualato.tianti.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qualato.tianti.bean.PeerBean;
import com.qualato.tianti.bean.ServerBean;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("ApplySharedPref")
public class ServerConfig {

    private final SharedPreferences prefs;

    private static boolean initialized;

    /**
     * The preferences are opened before the flag check, and a second construction throws
     * RuntimeException.
     */
    public ServerConfig(Context context) {
        prefs = context.getSharedPreferences("server_config", Context.MODE_PRIVATE);
        if (initialized) {
            throw new RuntimeException();
        }
        initialized = true;
    }

    public void savePeers(List<PeerBean> peerBeans) {
        // A null or empty list is ignored, so this method never clears a list that was saved
        // earlier.
        if (peerBeans != null && peerBeans.size() > 0) {
            String preparedUrlList = new Gson().toJson(peerBeans);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("preparedUrlList", preparedUrlList);
            editor.commit();
        }
    }

    public void setKeepTime(long keepTime) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("keepTime", keepTime);
        editor.commit();
    }

    public void setSearchTime(long searchTime) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("searchTime", searchTime);
        editor.commit();
    }

    public void setCharsetChanged(boolean charsetChanged) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("charsetChanged", charsetChanged);
        editor.commit();
    }


    public List<PeerBean> getPreparedPeers() {
        // With nothing stored, a new empty list is returned. Otherwise Gson parses the JSON, and
        // the TypeToken subclass carries the generic List<PeerBean> type that a plain class
        // literal cannot express.
        String preparedUrlList = prefs.getString("preparedUrlList", null);
        if (preparedUrlList == null) {
            return new ArrayList<>();
        } else {
            return new Gson().fromJson(preparedUrlList, new TypeToken<List<PeerBean>>() {
            }.getType());
        }
    }

    public long getSearchTime() {
        return prefs.getLong("searchTime", 0);
    }

    public boolean isCharsetChanged() {
        return prefs.getBoolean("charsetChanged", false);
    }

    /**
     * When charsetChanged is true, the stored peer name is turned back into bytes as ISO-8859-1
     * and read as UTF-8. This restores text whose UTF-8 bytes had been read one character per
     * byte. A second call with true converts the already converted text again. The flag is stored
     * in both cases.
     */
    public void convertPeerNameCharset(boolean charsetChanged) {
        String decodedName;
        SharedPreferences.Editor editor = prefs.edit();
        if (charsetChanged) {
            String storedName = prefs.getString("vpn_server_peer_name", "");
            try {
                // Both charsets are always available on the Java platform, so the fallback of
                // keeping the stored name is not expected to run.
                decodedName = new String(storedName.getBytes("ISO-8859-1"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                decodedName = storedName;
            }
            editor.putString("vpn_server_peer_name", decodedName);
        }
        editor.putBoolean("charsetChanged", charsetChanged);
        editor.commit();
    }

    public String getVpnServerIp() {
        // Returns null when no server has been saved.
        return prefs.getString("vpn_server_ip", null);
    }

    public String getVpnServerRegion() {
        return prefs.getString("vpn_server_region", null);
    }

    public String getVpnServerPeerName() {
        return prefs.getString("vpn_server_peer_name", "");
    }

    public void saveServer(ServerBean serverBean) {
        // All fields are written in one commit, so a saved server is never stored in part. The
        // peer port is read through getPeerBeanPort.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("vpn_server_ip", serverBean.getIp());
        editor.putInt("vpn_server_port", serverBean.getPort());
        editor.putString("vpn_server_name", serverBean.getName());
        editor.putString("vpn_server_region", serverBean.getRegion());
        editor.putString("vpn_server_region_en", serverBean.getRegionEn());
        editor.putString("vpn_server_price", serverBean.getPrice());
        editor.putString("vpn_server_peer_ip", serverBean.getPeerIp());
        editor.putInt("vpn_server_peer_port", serverBean.getPeerBeanPort());
        editor.putString("vpn_server_peer_name", serverBean.getPeerName());
        editor.putLong("vpn_server_peer_time", serverBean.getPeerTime());
        editor.putLong("vpn_limit_begin_time", serverBean.getBeginTime());
        editor.putLong("vpn_limit_end_time", serverBean.getEndTime());
        editor.putBoolean("vpn_invite_proxy", serverBean.isInviteProxy());
        editor.commit();
    }

    public ServerBean loadServer() {
        ServerBean serverBean = new ServerBean();
        serverBean.setIp(prefs.getString("vpn_server_ip", ""));
        serverBean.setPort(prefs.getInt("vpn_server_port", 0));
        serverBean.setName(prefs.getString("vpn_server_name", ""));
        serverBean.setRegion(prefs.getString("vpn_server_region", ""));
        serverBean.setRegionEn(prefs.getString("vpn_server_region_en", ""));
        serverBean.setPrice(prefs.getString("vpn_server_price", ""));
        serverBean.setPeerIp(prefs.getString("vpn_server_peer_ip", ""));
        serverBean.setPeerPort(prefs.getInt("vpn_server_peer_port", 0));
        serverBean.setPeerName(prefs.getString("vpn_server_peer_name", ""));
        serverBean.setPeerTime(prefs.getLong("vpn_server_peer_time", 0));
        serverBean.setOnlineNo(0);
        serverBean.setRediscover(true);
        serverBean.setBeginTime(prefs.getLong("vpn_limit_begin_time", 0));
        serverBean.setEndTime(prefs.getLong("vpn_limit_end_time", 0));
        serverBean.setInviteProxy(prefs.getBoolean("vpn_invite_proxy", false));
        return serverBean;
    }

    public String getProtocolServerHost() {
        return prefs.getString("protocol_server_host", null);
    }

    public void saveProtocolServer(String host, int port) {
        prefs.edit().putString("protocol_server_host", host).putInt("protocol_server_port", port).commit();
    }

    public int getProtocolServerPort() {
        // Defaults to port 9999 when none is saved, while the host defaults to null.
        return prefs.getInt("protocol_server_port", 9999);
    }

    /* peer */
    public PeerBean getDefaultPeer() {
        // Builds a peer from the protocol server settings with a null name and time 0. The host
        // may be null if saveProtocolServer has not been called.
        return new PeerBean(getProtocolServerHost(), getProtocolServerPort(), null, 0L);
    }

}
