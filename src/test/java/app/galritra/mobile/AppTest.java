/*
 * The app's features, started as Android and the web page start them. Robolectric has no WebView
 * provider, which a device has; test code stands in for it: NoServiceWorkers gives Capacitor a
 * ServiceWorkerController that ignores its client, and launch() reports an installed WebView.
 */
package app.galritra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric runs each test on the JVM with shadowed Android classes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Options for CasteraPush.notify targeting "quest:abc_12".
     */
    private static final String QUEST = "{\"page\":\"quest\",\"id\":\"abc_12\",\"title\":\"À toi\",\"body\":\"Ton tour\"}";
    /**
     * Each test gets its own launched activity; the "open" system property lets the start command
     * pass a target, and without it the extra is null.
     */
    private final ActivityController<MainActivity> controller = launch(open(System.getProperty("open")));
    private final MainActivity activity = controller.get();
    private final WebView web = activity.getBridge().getWebView();
    /**
     * The preferences file Capacitor's Preferences plugin uses, where MainActivity keeps the
     * pending target and reads "keepAwake".
     */
    private final SharedPreferences storage = activity.getSharedPreferences("CapacitorStorage", 0);
    /**
     * Records every notification the app posts, by id.
     */
    private final ShadowNotificationManager notices = shadowOf(activity.getSystemService(NotificationManager.class));

    /**
     * Capacitor asks for a ServiceWorkerController at startup; this one has null settings and
     * drops the client.
     */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /**
     * Reports WebView 130.0 as the current package so Capacitor finds an installed WebView, then
     * runs create, start and resume.
     */
    private static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The launcher category makes the intent look like a start from the home screen.
        return Robolectric.buildActivity(MainActivity.class, intent.addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /**
     * A null target gives a null extra, which the app treats as no target.
     */
    private static Intent open(String target) {
        return new Intent(Intent.ACTION_MAIN).putExtra("castera.open", target);
    }

    /** Calls a plugin as the web page does and returns the answer. */
    private String call(String plugin, String method, String options) {
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\""
                + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Background loopers run first so the plugin's queued work executes, then the main looper
        // runs executeOnMainThread tasks and the answer's JavaScript.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The answer is the JavaScript the bridge evaluated for callback 7, holding its JSON
        // result.
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** Also the README's start command, which prints what the app did. */
    @Test
    public void start() {
        // Collects the class of each registered plugin, so a name left unregistered fails the
        // test.
        String plugins = "";
        for (String name : new String[] {"AppSettings", "AppUpdate", "CasteraPush"}) {
            plugins += " " + activity.getBridge().getPlugin(name).getInstance().getClass().getSimpleName();
        }
        System.out.println("Page : " + web.getUrl() + "\nCible : " + storage.getString("castera.pendingOpen", null) + "\nPlugins :" + plugins);
        assertEquals("https://localhost", web.getUrl());
        assertEquals(" AppSettingsPlugin AppUpdatePlugin CasteraPushPlugin", plugins);
    }

    @Test
    public void launchStoresOnlyWholeTargets() {
        Intent intent = open("quest:abc_12");
        launch(intent);
        assertEquals("quest:abc_12", storage.getString("castera.pendingOpen", null));
        // Once stored, the extra is removed from the launching intent.
        assertFalse(intent.hasExtra("castera.open"));
        // An uppercase id and a 26-letter id for "live" are both refused.
        for (String bad : new String[] {"quest:ABC", "live:abcdefghijklmnopqrstuvwxyz"}) {
            // Clearing first means a null can only come from this launch.
            storage.edit().clear().commit();
            launch(open(bad));
            assertNull(bad, storage.getString("castera.pendingOpen", null));
        }
    }

    @Test
    public void newIntentStoresTargetAndReloadsHome() {
        // "marble:M1" is refused: nothing is stored and the URL keeps its form without a trailing
        // slash.
        controller.newIntent(open("marble:M1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(storage.getString("castera.pendingOpen", null));
        assertEquals("https://localhost", web.getUrl());
        controller.newIntent(open("kingdom:k_2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("kingdom:k_2", storage.getString("castera.pendingOpen", null));
        // The trailing slash shows that the home page was loaded again for the stored target.
        assertEquals("https://localhost/", web.getUrl());
    }

    @Test
    public void playingOnlyWhileResumedOnThatPage() {
        // The id matches when followed by nothing, a slash, a query or a fragment.
        for (String tail : new String[] {"", "/", "?t=1", "#top"}) {
            web.loadUrl("https://quest.galritra.app/abc_12" + tail);
            assertTrue(tail, MainActivity.playing("quest", "abc_12"));
        }
        // A shorter id or another page does not match.
        assertFalse(MainActivity.playing("quest", "abc_1"));
        assertFalse(MainActivity.playing("live", "abc_12"));
        // After pause the same page no longer counts as playing.
        controller.pause();
        assertFalse(MainActivity.playing("quest", "abc_12"));
    }

    @Test
    public void backGoesThroughHistoryThenHomeThenFinishes() {
        shadowOf(web).pushEntryToHistory("https://quest.galritra.app/a");
        shadowOf(web).pushEntryToHistory("https://quest.galritra.app/b");
        web.loadUrl("https://quest.galritra.app/b");
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With history, back steps once through the WebView.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Without history, back from a game page loads home; a second back from home finishes.
        assertEquals("https://localhost/", web.getUrl());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadGoesToFolderOfMimeTypeOverHttpsOnly() {
        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        // A plain http URL is ignored: no request and no toast.
        shadowOf(web).getDownloadListener().onDownloadStart("http://cdn.galritra.app/f", "UA", null, "image/png", 1);
        assertEquals(0, manager.getRequestCount());
        assertNull(ShadowToast.getTextOfLatestToast());
        // This cookie for the download host must be copied into the request.
        CookieManager.getInstance().setCookie("https://cdn.galritra.app", "s=1");
        // Each MIME type picks a public folder, and a null type falls back to Download.
        for (String[] mime : new String[][] {{"image/png", "Pictures"}, {"video/mp4", "Movies"}, {"audio/ogg", "Music"}, {null, "Download"}}) {
            shadowOf(web).getDownloadListener().onDownloadStart("https://cdn.galritra.app/f", "UA", null, mime[0], 1);
            ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(manager.getRequestCount() - 1));
            // The file lands in <folder>/Castera with the name "f" and an extension.
            assertTrue(request.getDestination().getPath().contains("/" + mime[1] + "/Castera/f."));
            assertEquals("[Pair{Cookie s=1}, Pair{User-Agent UA}]", request.getRequestHeaders().toString());
            assertEquals("Enregistrement dans " + mime[1] + "/Castera…", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void keepAwakeUnlessStoredZero() {
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The screen is kept on by default after launch.
        assertEquals(flag, activity.getWindow().getAttributes().flags & flag);
        // The string "0" in storage turns it off, applied when the window regains focus.
        storage.edit().putString("keepAwake", "0").commit();
        activity.onWindowFocusChanged(true);
        assertEquals(0, activity.getWindow().getAttributes().flags & flag);
    }

    @Test
    public void packageReplacedPostsUpdateNoticeThatReopensApp() {
        // ACTION_PACKAGE_REPLACED concerns any package, so the receiver posts nothing for it.
        new UpdatedReceiver().onReceive(activity, new Intent(Intent.ACTION_PACKAGE_REPLACED));
        assertEquals(0, notices.size());
        // The broadcast for this app's own update reaches UpdatedReceiver once the main looper
        // runs.
        activity.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notice = notices.getNotification(4201);
        assertEquals("castera-updates", notice.getChannelId());
        assertEquals(R.mipmap.ic_launcher, notice.getSmallIcon().getResId());
        // The text carries the installed versionName, "1.0".
        assertEquals("Version 1.0 installée. Touche pour rouvrir Castera.", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void appSettingsOpensDetailsOfThisApp() {
        assertTrue(call("AppSettings", "open", "{}").contains("\"success\":true"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The details page is opened for this app's own package.
        assertEquals("package:app.galritra.mobile", started.getDataString());
    }

    @Test
    public void appUpdateGivesInstalledVersion() {
        // versionCode 1 arrives as a number, not a string.
        assertTrue(call("AppUpdate", "getInfo", "{}").contains("\"data\":{\"versionName\":\"1.0\",\"versionCode\":1}"));
    }

    @Test
    public void casteraPushNoticeTapStoresTarget() {
        assertTrue(call("CasteraPush", "notify", QUEST).contains("\"shown\":true"));
        // Notices are stored under the target's hash, as post() uses.
        Notification notice = notices.getNotification("quest:abc_12".hashCode());
        assertEquals("castera-games", notice.getChannelId());
        assertEquals("À toi", notice.extras.getString(Notification.EXTRA_TITLE));
        // Tapping is played by delivering the notice's saved intent to the running activity.
        controller.newIntent(shadowOf(notice.contentIntent).getSavedIntent());
        assertEquals("quest:abc_12", storage.getString("castera.pendingOpen", null));
    }

    @Test
    public void casteraPushQuietWhilePlayingAndRejectsMissingTitle() {
        web.loadUrl("https://quest.galritra.app/abc_12#fin");
        // While that page is showing, notify answers shown false and posts nothing.
        assertTrue(call("CasteraPush", "notify", QUEST).contains("\"shown\":false"));
        // A missing title makes the call fail.
        assertTrue(call("CasteraPush", "notify", "{\"page\":\"live\",\"id\":\"l1\"}").contains("\"success\":false"));
        // Neither call above posted a notice.
        assertEquals(0, notices.size());
    }
}
