/*
 * Keeps a foreground notification that shows two formatted traffic totals, and drives it through
 * local broadcasts instead of binding. onCreate registers a receiver for one action on the
 * LocalBroadcastManager. Each broadcast's "data" bundle is passed to showNotification, which first
 * stores the totals and then either drops the foreground state or rebuilds and posts the
 * notification. The totals persist in fields, so a broadcast that lacks them shows the previous
 * pair. onDestroy cancels notification id 12 and unregisters the receiver.
 */
package com.qualato.tianti.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.a.a.log.Logger;
import com.a.a.log.LogManager;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.activity.HomeActivity;
import com.qualato.tianti.storage.SizeFormatter;

public class NotificationService extends Service
{
    private LocalBroadcastManager broadcastManager;
    private NotificationReceiver receiver;
    private NotificationManager notificationManager;
    private Notification.Builder builder;
    private Logger logger = LogManager.getLogger(NotificationService.class);
    private PendingIntent contentIntent;
    /**
     * Last accepted totals. They start at 0, so a show request before any totals arrive formats
     * zeros.
     */
    private long digFlow = 0;
    private long rewardFlow = 0;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns null, so clients cannot bind and the service only works when it is started.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        receiver = new NotificationReceiver(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        // Senders must broadcast this exact action through LocalBroadcastManager, because a
        // system-wide broadcast never reaches this receiver.
        intentFilter.addAction("com.monitor.dht.NotificationReceiver");
        broadcastManager.registerReceiver(receiver, intentFilter);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This initial builder is never posted, because each show request replaces it with a fresh
        // one.
        builder = new Notification.Builder(this);
        logger.debug("receiver success");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Id 12 matches the id passed to startForeground, so this removes the notification that
        // the service posted.
        notificationManager.cancel(12);
        broadcastManager.unregisterReceiver(receiver);
        logger.debug("notification is destroy, success unregister");
    }

    private class NotificationReceiver extends BroadcastReceiver
    {
        /**
         * Holds the outer service explicitly and calls its private showNotification.
         */
        private NotificationService service;

        public NotificationReceiver(NotificationService service)
        {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getBundleExtra("data");
            // -1 marks a missing value, and showNotification uses it to keep the stored totals.
            long digFlow = bundle.getLong("dig_flow", -1L);
            long rewardFlow = bundle.getLong("invite_flow", -1L);
            // 100 shows the notification, -100 removes it
            int operation = bundle.getInt("operation", -100);
            // Falls back to a fixed default title when the sender gives none.
            String title = bundle.getString("title", "正在挖币中");
            logger.debug("receive dig is {} reward is {} notification is {}", digFlow, rewardFlow, operation == 100 ? "show" : "not show");
            service.showNotification(digFlow, rewardFlow, operation, title);
        }
    }

    private void showNotification(long digFlow, long rewardFlow, int operation, String title)
    {
        // Both totals must be present, otherwise neither is updated. For example, dig=5000 with
        // invite missing keeps the old pair.
        if (digFlow != -1 && rewardFlow != -1)
        {
            this.digFlow = digFlow;
            this.rewardFlow = rewardFlow;
        }
        // The default operation is -100, so a broadcast without "operation" also hides the
        // notification.
        if (operation == -100)
        {
            // Passing true also removes the notification, not just the foreground state.
            stopForeground(true);
            return;
        }
        // Any value other than 100 or -100 only updates the stored totals.
        if (operation == 100)
        {
            if (contentIntent == null)
            {
                // Created once and reused. FLAG_IMMUTABLE satisfies the mutability flag that newer
                // Android versions require.
                contentIntent = PendingIntent.getActivity(this, 0,new Intent(this, HomeActivity.class), PendingIntent.FLAG_IMMUTABLE);
            }
            // Rebuilt on every update with a new timestamp. setOnlyAlertOnce stops repeated
            // updates from alerting again.
            builder = new Notification.Builder(this).setSmallIcon(AppResources.DrawableRes.icon_notification_logo)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                            AppResources.DrawableRes.logo3))
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis())
                    .setOnlyAlertOnce(true)
                    .setContentText(getString(AppResources.StringRes.notification_dig_flow,
                            SizeFormatter.formatSize(this.digFlow)) + " " +
                            getString(AppResources.StringRes.notification_reward_flow,
                                    SizeFormatter.formatSize(this.rewardFlow)));
            builder.setContentTitle(title);
            // From Android O a notification needs a channel. Recreating an existing channel id
            // does not reset it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                NotificationChannel notificationChannel = new NotificationChannel("dig_invite", "dig_invite_name", NotificationManager.IMPORTANCE_DEFAULT);
                // Clears the channel sound so that the updates stay silent.
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
                builder.setChannelId("dig_invite");
            }
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            // Posting with the same id replaces the earlier notification rather than adding a
            // second one.
            startForeground(12, builder.build());
            logger.debug("notification is showing");
        }

    }

}
