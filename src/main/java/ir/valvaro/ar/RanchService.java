/*
 * A foreground service that keeps the process and CPU running while a host session is active. On
 * creation it registers a low-importance notification channel and shows an ongoing notification
 * that reopens RanchLobbyActivity, enters the foreground, and acquires a partial wake lock. Each
 * start request stops the service when RanchSession.host is null, and onDestroy releases the wake
 * lock.
 */
package ir.valvaro.ar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public final class RanchService extends Service {
    private PowerManager.WakeLock wake;

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager m = getSystemService(NotificationManager.class);
        m.createNotificationChannel(new NotificationChannel("ranch_host", "\u0645\u06cc\u0632\u0628\u0627\u0646\u06cc \u0628\u0627\u0632\u06cc", NotificationManager.IMPORTANCE_LOW));
        // Android 12 and later require an explicit mutability flag on pending intents.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, RanchLobbyActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(this, "ranch_host")
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .setContentTitle("\u0645\u0633\u062a\u0631 \u0645\u0632\u0631\u0639\u0647\u200c\u0647\u0627\u06cc \u06a9\u0627\u0628\u0648\u06cc\u06cc")
                .setContentText("\u0628\u0631\u0627\u06cc \u0627\u062f\u0627\u0645\u0647\u0654 \u0645\u0633\u0627\u0628\u0642\u0647\u060c \u0628\u0627\u0632\u06cc \u0631\u0627 \u0628\u0627\u0632 \u0646\u06af\u0647 \u062f\u0627\u0631")
                .setContentIntent(contentIntent)
                .setOngoing(true).build();
        // Notification id 17 must be nonzero for startForeground; the overload taking a service
        // type exists from API 29.
        if (Build.VERSION.SDK_INT >= 29) startForeground(17, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        else startForeground(17, n);
        // A partial wake lock keeps the CPU on with the screen off; it has no timeout and is
        // released only in onDestroy.
        wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AisaFrontier:Host");
        wake.acquire();
    }
    /**
     * START_NOT_STICKY means the system won't recreate the service after killing it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) { if (RanchSession.host == null) stopSelf(); return START_NOT_STICKY; }
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onDestroy() { if (wake != null && wake.isHeld()) wake.release(); super.onDestroy(); }
}
