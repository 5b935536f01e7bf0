/*
 * Keeps the default account name and its pass key in the "dht_core" preferences, with the pass key
 * stored as a hex string and decoded back to bytes on read. A static flag allows only one instance
 * per process.
 */
package com.qualato.tianti.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrilix.util.ByteUtil;

public class AccountPrefs {

    private static boolean initialized;
    private final SharedPreferences prefs;

    /**
     * The preferences are opened before the flag check, and a second construction throws
     * RuntimeException.
     */
    public AccountPrefs(Context context) {
        prefs = context.getSharedPreferences("dht_core", Context.MODE_PRIVATE);
        if (initialized) {
            throw new RuntimeException();
        }
        initialized = true;
    }

    public String getDefaultAccount() {
        return prefs.getString("defaultAccount", null);
    }

    public void saveAccount(String accountName, byte[] passKey) {
        String passKeyHex = ByteUtil.toHex(passKey);
        // The name and the key are written in one commit, so they are always updated together.
        prefs.edit().putString("defaultAccount", accountName).putString("defaultPassKey",
                passKeyHex).commit();
    }

    public void setPrivateKeySaved(boolean saved) {
        prefs.edit().putBoolean("isPrivateKeySaved", saved).commit();
    }

    public void savePassKey(byte[] passKey) {
        String passKeyHex = ByteUtil.toHex(passKey);
        prefs.edit().putString("defaultPassKey", passKeyHex).commit();
    }

    public byte[] getPassKey() {
        // Returns null when no key has been saved; otherwise the stored hex is decoded back into
        // the original bytes.
        String passKey = prefs.getString("defaultPassKey", null);
        if (passKey != null) {
            return ByteUtil.hexToBytes(passKey);
        } else {
            return null;
        }
    }
}
