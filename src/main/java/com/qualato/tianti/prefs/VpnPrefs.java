/*
 * Reads the VPN session start and end times and the flow used from the "VPN" preferences, with
 * each value 0 when missing. resetVpnUsage zeroes all three in one synchronous commit. A static
 * flag allows only one instance per process.
 */
package com.qualato.tianti.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class VpnPrefs {

    private SharedPreferences prefs;
    private static boolean initialized;

    public VpnPrefs(Context context) {
        // A second construction throws RuntimeException before the preferences are opened.
        if (initialized) {
            throw new RuntimeException();
        }
        prefs = context.getSharedPreferences("VPN", Context.MODE_PRIVATE);
        initialized = true;
    }

    public long getVpnStartTime() {
        return prefs.getLong("vpn_start_time", 0);
    }

    public long getVpnEndTime() {
        return prefs.getLong("vpn_end_time", 0);
    }

    public int getVpnUseFlow() {
        return prefs.getInt("vpn_use_flow", 0);
    }

    @SuppressLint("ApplySharedPref")
    public void resetVpnUsage() {
        // All three values are put in one editor and committed together, so readers see either the
        // old values or all zeros.
        prefs.edit()
                .putLong("vpn_start_time", 0)
                .putLong("vpn_end_time", 0)
                .putInt("vpn_use_flow", 0)
                .commit();
    }
}
