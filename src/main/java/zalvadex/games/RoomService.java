/*
 * Keeps the app running as a foreground service while a phone-hosted game room is open. On
 * creation it registers a low-importance channel and shows an ongoing notification whose tap
 * reopens `MainActivity`. It cannot be bound, and `START_NOT_STICKY` means the system does not
 * recreate it after killing it.
 */
package zalvadex.games;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class RoomService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("room", "好友对战", NotificationManager.IMPORTANCE_LOW));
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, "room").setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name) + " · 手机房间运行中").setContentText("好友通过蓝牙或局域网连接，点击返回棋局").setContentIntent(contentIntent).setOngoing(true).build();
        // `startForeground` is called in `onCreate` so the service enters the foreground as soon
        // as it is created.
        startForeground(1, notification);
    }
    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_NOT_STICKY; }
}
