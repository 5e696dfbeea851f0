/*
 * Capacitor plugin "CasteraPush". notify() posts a notice for a game target "page:id" whose tap
 * opens MainActivity with it as "castera.open", one notice per target, unless that page is showing.
 */
package app.galritra.mobile;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * The "notifications" alias lets the web page check and request POST_NOTIFICATIONS through this
 * plugin.
 */
@CapacitorPlugin(name = "CasteraPush",
        permissions = @Permission(strings = Manifest.permission.POST_NOTIFICATIONS, alias = "notifications"))
public class CasteraPushPlugin extends Plugin {
    /**
     * Channel id shared by every game notice; creating the channel again on each post keeps the
     * existing one.
     */
    private static final String CHANNEL = "castera-games";

    @PluginMethod
    public void notify(PluginCall call) {
        // The body is optional and may be null, but page, id and title are required; a call
        // missing any of them is rejected before anything is posted.
        String page = call.getString("page");
        String id = call.getString("id");
        String title = call.getString("title");
        if (page == null || id == null || title == null) {
            call.reject("page, id et title sont requis.");
            return;
        }
        // playing() reads the web view, which answers on the main thread only.
        getBridge().executeOnMainThread(() -> {
            // False only while MainActivity is resumed with that exact page and id loaded.
            boolean shown = !MainActivity.playing(page, id);
            // The target joins page and id, for example "quest" and "abc_12" give "quest:abc_12".
            if (shown) post(page + ":" + id, title, call.getString("body"));
            // Resolving inside the lambda makes the answer wait for the playing() check.
            call.resolve(new JSObject().put("shown", shown));
        });
    }

    private void post(String target, String title, String body) {
        Context context = getContext();
        // Notification channels exist from API 26 on; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Parties", NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // MainActivity reads "castera.open" and stores the target as the pending page to open.
        Intent open = new Intent(context, MainActivity.class).putExtra("castera.open", target)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same hash is the request code and the notification id, so a second notice for one
        // target replaces the first and, with FLAG_UPDATE_CURRENT, updates its PendingIntent.
        int code = target.hashCode();
        // Recent Android versions require each PendingIntent to state its mutability.
        PendingIntent pending = PendingIntent.getActivity(context, code, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pending)
                .setAutoCancel(true);
        // setAutoCancel above removes the notice once it is tapped.
        NotificationManagerCompat.from(context).notify(code, builder.build());
    }
}
