package com.qualato.tianti.core;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.a.a.log.LoggerFactory;
import com.daltavo.core.transaction.api.ChainConstants;
import com.daltavo.core.wallet.Address;
import com.qualato.tianti.abs.AbstractApplication;
import com.qualato.tianti.log.LogWriter;
import com.qualato.tianti.prefs.AccountPrefs;
import com.qualato.tianti.prefs.DigPrefs;
import com.qualato.tianti.prefs.ServerConfig;
import com.qualato.tianti.prefs.SettingPrefs;
import com.qualato.tianti.storage.UpdateManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the preference stores, the open activities and the app flavour names.
 */
public class DHTApplication extends AbstractApplication {
    /**
     * The app shows the search page when its package is torrentPackage, and the VPN page (from a
     * module that is not part of this code) when it is mainPackage.
     */
    public static final String mainPackage = "com.qualato.tianti";
    public static final String torrentPackage = "com.qualato.torrent";
    public static final String searchPackage = "com.qualato.search";
    public static final String vpnPackage = "com.qualato.vpn";
    /**
     * Inviter used when no other is known: the account of the genesis key.
     */
    public static final String DHT_INITIAL_ACCOUNT = Address.encodeAddress(ChainConstants.GENESIS_HASH);

    /**
     * Guarded by synchronizing on the list itself, so add and remove may run on any thread.
     */
    private static final List<Activity> activities = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SettingPrefs prefs;
    private DigPrefs dataStore;
    private AccountPrefs keyStore;
    private ServerConfig serverConfig;

    public static DHTApplication getApp() {
        return (DHTApplication) getInstance();
    }

    public static Context getAppContext() {
        return getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // loggers write through LogWriter (logcat and the daily file) while logging is enabled
        LogManager.setFactory(new LoggerFactory() {
            @Override
            public Logger getLogger(String name) {
                return new LogWriter(name);
            }
        });
        // developer mode keeps logging on across restarts; the saved flag is read from SettingPrefs'
        // file, so that SettingPrefs itself is still made on first use
        if (getSharedPreferences("setting", MODE_PRIVATE).getBoolean("developer_model", false)) {
            LogManager.enable();
        }
        AnrWatchdog.start();
    }

    /**
     * Each store is made lazily, once, under the application's lock, so concurrent callers share
     * one instance.
     */
    public synchronized SettingPrefs getPrefs() {
        if (prefs == null) {
            prefs = new SettingPrefs(this);
        }
        return prefs;
    }

    public synchronized DigPrefs getDataStore() {
        if (dataStore == null) {
            dataStore = new DigPrefs(this);
        }
        return dataStore;
    }

    public synchronized AccountPrefs getKeyStore() {
        if (keyStore == null) {
            keyStore = new AccountPrefs(this);
        }
        return keyStore;
    }

    public synchronized ServerConfig getServerConfig() {
        if (serverConfig == null) {
            serverConfig = new ServerConfig(this);
        }
        return serverConfig;
    }

    /**
     * Always queued, so the runnable runs later even when called on the main thread.
     */
    public void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void addActivity(Activity activity) {
        synchronized (activities) {
            activities.add(activity);
        }
    }

    public static void removeActivity(Activity activity) {
        synchronized (activities) {
            activities.remove(activity);
        }
    }

    /**
     * A development build (debuggable) shows developer details and skips the update check.
     */
    public static boolean isDevelopmentBuild() {
        // Reads the debuggable flag each call; nothing is cached here.
        return UpdateManager.isDebuggable(getAppContext());
    }

    /**
     * True while any VPN network is up on the device.
     */
    public static boolean isVpnRunning() {
        ConnectivityManager cm = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network the system knows is checked, not only the default one, so a VPN that is up
        // but not active still counts.
        for (Network network : cm.getAllNetworks()) {
            // A network can go away between the two calls, so its capabilities may be null and are
            // skipped.
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the active network goes through a VPN.
     */
    public static boolean isVpnConnected() {
        ConnectivityManager cm = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means no VPN; isVpnConnected is then false even if isVpnRunning is
        // true.
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }
}
