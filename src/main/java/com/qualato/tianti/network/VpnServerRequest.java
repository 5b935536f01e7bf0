/*
 * Queries for the list of VPN servers and returns them as ServerBean objects. buildParams sends a
 * device id and the current account as parent_account. handleData copies each server_list entry
 * into a ServerBean, adds the top-level beginTime, endTime and inviteProxy values to every entry,
 * and reports SERVER_ERROR when the list is empty. The ip of the peer given to the constructor
 * replaces any listed address of 0.0.0.0.
 */
package com.qualato.tianti.network;

import android.text.TextUtils;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.daltavo.core.wallet.Address;
import com.daltavo.core.wallet.WalletManager;
import com.qualato.tianti.bean.PeerBean;
import com.qualato.tianti.bean.ServerBean;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.storage.ImageUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnServerRequest extends BaseRequest<List<ServerBean>> {
    private Logger logger = LogManager.getLogger(VpnServerRequest.class);
    private PeerBean peer;

    public VpnServerRequest(PeerBean peerBean) {
        peer = peerBean;
    }

    @Override
    protected String getPath() {
        return "vpnServer/query";
    }

    @Override
    protected void handleData(JSONObject dataJson) {
        try {
            // All three fields are optional, with defaults of 0, 0 and false, and the same values
            // are applied to every server.
            long beginTime = dataJson.has("beginTime")?dataJson.getLong("beginTime"):0L;
            long endTime = dataJson.has("endTime")?dataJson.getLong("endTime") :0L;
            boolean inviteProxy = dataJson.has("inviteProxy")?dataJson.getBoolean("inviteProxy") : false;
            // server_list is required. A missing list, or a missing ip, name, port, region, price
            // or onLineNo in an entry, throws a JSONException that is rethrown and ends as
            // CLIENT_ERROR in BaseRequest.
            JSONArray jsonArray = dataJson.getJSONArray("server_list");
            logger.debug("jsonArray:" + jsonArray.toString());
            List<ServerBean> serverList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ServerBean server = new ServerBean();

                String address = jsonArray.getJSONObject(i).getString("ip");
                if("0.0.0.0".equals(address)){
                    server.setIp(peer.getIp());
                    logger.debug("ip:" + peer.getIp());
                }else{
                    server.setIp(address);
                }
                server.setName(jsonArray.getJSONObject(i).getString("name"));
                server.setPort(jsonArray.getJSONObject(i).getInt("port"));
                server.setRegion(jsonArray.getJSONObject(i).getString("region"));
                // region_en is optional and defaults to unknown.
                server.setRegionEn(jsonObject.has("region_en")?jsonArray.getJSONObject(i).getString("region_en"):"unknown");
                server.setPrice(jsonArray.getJSONObject(i).getString("price"));
                server.setOnlineNo(jsonArray.getJSONObject(i).getInt("onLineNo"));
                server.setBeginTime(beginTime);
                server.setEndTime(endTime);
                server.setInviteProxy(inviteProxy);
                serverList.add(server);
            }
            logger.debug("the size of costList:" + serverList.size());
            if(endTime != 0 && inviteProxy){
                logger.debug("free time limit peer name is {} end timr is {}", peer.getName(), endTime);
            }
            // An empty array gives SERVER_ERROR with the message no server, rather than success
            // with an empty list.
            if (serverList == null || serverList.size() == 0) {
                notifyError(RequestError.SERVER_ERROR, "no server");
            } else {
                notifySuccess(serverList);
            }
        }catch (Throwable e){
            throw rethrow(e);
        }

    }

    @Override
    protected JSONObject buildParams() {
        JSONObject postData = new JSONObject();
        try {
            String deviceId = DHTApplication.getApp().getPrefs().getUserId();
            // The stored user id is preferred; ImageUtil.getDeviceId() is used only when that id
            // is null or empty.
            if(TextUtils.isEmpty(deviceId)){
                postData.put("deviceId", ImageUtil.getDeviceId());
            }else {
                postData.put("deviceId", deviceId);
            }
            // Needs a current account. buildParams runs inside sendToPeer's try, so a missing
            // account is reported there as CLIENT_ERROR.
            postData.put("parent_account", Address.encodeAddress(WalletManager.getInstance().getCurrentAccount().getKeyPair().getAddress()));
            logger.debug("deviceId is {} parent_account is {}",deviceId,  postData.getString("parent_account"));
        } catch (JSONException e) {
            // A JSONException here is only printed, and the object built so far is still returned.
            e.printStackTrace();
        }
        return postData;
    }

    // Rethrows checked exceptions without declaring them
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
