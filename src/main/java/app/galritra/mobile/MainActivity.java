/*
 * Hosts the Capacitor web app, registers its native plugins and connects Android events to the web
 * view. A launch or new intent carrying a valid "castera.open" target is saved as
 * "castera.pendingOpen" in the "CapacitorStorage" preferences, and then the home page is loaded,
 * so the web code picks the target up from storage. A static weak reference tracks the resumed
 * instance so that playing() can inspect the current URL from elsewhere. Back presses move through
 * web history until the home page is reached, downloads go to DownloadManager, and the screen-on
 * flag follows the "keepAwake" preference.
 */
package app.galritra.mobile;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import java.lang.ref.WeakReference;

public class MainActivity extends BridgeActivity {
    private static final String HOME = "https://localhost/";
    /**
     * Set in onResume and cleared in onPause. Being weak, it never keeps a destroyed activity
     * alive.
     */
    private static WeakReference<MainActivity> visible = new WeakReference<>(null);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, where the bridge is built.
        registerPlugin(AppSettingsPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(CasteraPushPlugin.class);
        // Stored before super.onCreate, so the target is already saved when the first page loads.
        rememberOpen(getIntent());
        super.onCreate(savedInstanceState);
        CookieManager.getInstance().setAcceptCookie(true);
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView != null) {
            webView.setDownloadListener(this::download);
        }
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView web = getBridge() != null ? getBridge().getWebView() : null;
                String current = web != null ? web.getUrl() : null;
                if (web != null && current != null && !current.startsWith(HOME)) {
                    if (web.canGoBack()) web.goBack();
                    else web.loadUrl(HOME);
                    return;
                }
                // At HOME the callback disables itself so the dispatcher runs the default back
                // handling, then re-enables itself for later presses.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Store the requested target, then reload the home page.
        if (rememberOpen(intent) && getBridge() != null && getBridge().getWebView() != null) {
            WebView web = getBridge().getWebView();
            // Posted to the web view's queue; the reloaded page reads the target just committed.
            web.post(() -> web.loadUrl(HOME));
        }
    }

    /**
     * Returns true only when a target matching the whole pattern was stored. "quest:abc_12"
     * passes, while "quest:ABC" or an id of 26 characters fails. The extra is removed so the same
     * intent is not handled twice, and commit() writes before the reload starts.
     */
    private boolean rememberOpen(Intent intent) {
        if (intent == null) return false;
        String open = intent.getStringExtra("castera.open");
        if (open == null || !open.matches("(quest|marble|kingdom|live):[a-z0-9_]{1,25}")) return false;
        intent.removeExtra("castera.open");
        getSharedPreferences("CapacitorStorage", MODE_PRIVATE)
                .edit().putString("castera.pendingOpen", open).commit();
        return true;
    }

    static boolean playing(String page, String id) {
        MainActivity activity = visible.get();
        WebView web = activity == null || activity.getBridge() == null ? null : activity.getBridge().getWebView();
        String current = web != null ? web.getUrl() : null;
        if (current == null) return false;
        String prefix = "https://" + page + ".galritra.app/" + id;
        if (!current.startsWith(prefix)) return false;
        String tail = current.substring(prefix.length());
        return tail.isEmpty() || tail.startsWith("/") || tail.startsWith("?") || tail.startsWith("#");
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = new WeakReference<>(this);
        applyKeepAwake();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applied when focus returns, so a changed keepAwake value takes effect without a
        // resume.
        if (hasFocus) applyKeepAwake();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared only if it still points here, so a newer resumed instance is not wiped by an
        // older one pausing later. flush() writes cookies to storage.
        if (visible.get() == this) visible = new WeakReference<>(null);
        CookieManager.getInstance().flush();
    }

    private void download(String url, String userAgent, String contentDisposition,
                          String mimeType, long contentLength) {
        try {
            // Non-https URLs are ignored without any message.
            if (url == null || !url.startsWith("https://")) return;
            String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
            // The folder is chosen by MIME prefix: "video/mp4" goes to Movies/Castera/name, and a
            // null type goes to Downloads.
            String folder = mimeType != null && mimeType.startsWith("image/") ? Environment.DIRECTORY_PICTURES
                    : mimeType != null && mimeType.startsWith("video/") ? Environment.DIRECTORY_MOVIES
                    : mimeType != null && mimeType.startsWith("audio/") ? Environment.DIRECTORY_MUSIC
                    : Environment.DIRECTORY_DOWNLOADS;
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The web view's cookies and user agent are forwarded so the download request carries
            // the page's session.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);
            if (mimeType != null) request.setMimeType(mimeType);
            request.setTitle(name);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(folder, "Castera/" + name);
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            manager.enqueue(request);
            Toast.makeText(this, "Enregistrement dans " + folder + "/Castera…", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Impossible d'enregistrer ce fichier.", Toast.LENGTH_SHORT).show();
        }
    }

    private void applyKeepAwake() {
        // Keeping the screen on is the default; only the exact value "0" turns it off, and a
        // missing key reads as "1".
        boolean stayAwake = !"0".equals(getSharedPreferences("CapacitorStorage", MODE_PRIVATE)
                .getString("keepAwake", "1"));
        if (stayAwake) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
