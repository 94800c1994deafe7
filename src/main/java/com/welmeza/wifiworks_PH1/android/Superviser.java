/*
 * A started service that, when created, puts itself in the foreground with a low-importance
 * notification titled with the app name, creating its channel first on Android O and later.
 */
package com.welmeza.wifiworks_PH1.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class Superviser extends Service
{
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void onCreate()
    {
        super.onCreate();
        // StandByScreen starts this service with startForegroundService from Android O on, so it
        // enters the foreground at once, with a notification on its own channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists adds no second channel, so running
            // onCreate again is fine.
            nm.createNotificationChannel(new NotificationChannel("Superviser", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // This runs on every version; older versions ignore the channel id passed to
        // NotificationCompat.
        startForeground(1, new NotificationCompat.Builder(this, "Superviser").setSmallIcon(R.drawable.appicon).setContentTitle(getString(R.string.app_name)).build());
    }
}
