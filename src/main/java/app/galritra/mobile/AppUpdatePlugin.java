/*
 * Capacitor plugin "AppUpdate". getInfo() resolves the installed versionName and versionCode, for
 * the web page to compare with the newest release.
 */
package app.galritra.mobile;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registers the plugin under "AppUpdate", the pluginId the web page sends to reach getInfo().
 */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

    @PluginMethod
    public void getInfo(PluginCall call) {
        try {
            // Looks up this app's own package with flags 0, which is enough to read the version
            // fields.
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            JSObject result = new JSObject();
            result.put("versionName", info.versionName);
            // PackageInfoCompat gives the long version code on every API level; the test build
            // answers 1, sent as a JSON number.
            result.put("versionCode", PackageInfoCompat.getLongVersionCode(info));
            call.resolve(result);
        } catch (PackageManager.NameNotFoundException e) {
            // The web page receives this message as the error of its call.
            call.reject("Version installée introuvable.", e);
        }
    }
}
