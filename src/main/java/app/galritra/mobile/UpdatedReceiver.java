/*
 * Posts a local notification after this app's own package has been replaced, showing the installed
 * version name and reopening MainActivity when tapped. Every other broadcast action is ignored. On
 * Android 8 and later the channel is created before posting, and reusing a fixed notification id
 * means a newer update notice replaces the earlier one.
 */
package app.galritra.mobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/** Reports a completed update with a local notification that reopens the app when tapped. */
public class UpdatedReceiver extends BroadcastReceiver {
    private static final String CHANNEL = "castera-updates";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        try {
            // Channels exist from API 26; creating one that already exists again has no effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL, "Mises à jour", NotificationManager.IMPORTANCE_DEFAULT);
                context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
            }
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            Intent launch = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent. FLAG_IMMUTABLE
            // keeps the launch intent from being changed by its holder.
            PendingIntent pending = PendingIntent.getActivity(context, 1, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Castera est à jour")
                    .setContentText("Version " + version + " installée. Touche pour rouvrir Castera.")
                    .setContentIntent(pending)
                    .setAutoCancel(true);
            // A SecurityException or a missing package record is swallowed, so no notification
            // appears and the receiver returns quietly.
            NotificationManagerCompat.from(context).notify(4201, builder.build());
        } catch (SecurityException | PackageManager.NameNotFoundException ignored) {
        }
    }
}
