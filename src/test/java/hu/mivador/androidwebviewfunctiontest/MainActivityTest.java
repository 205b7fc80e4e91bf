/*
 * Robolectric tests that start MainActivity through its launcher intent and check what it does:
 * the WebView setup and first page, copying assets into the app's files directory, a launch
 * counter shown in a toast, and a script whose content alternates on each launch and is served by
 * the WebViewClient. Later tests cover the JavaScript alert dialog, the bridge named "Android",
 * back navigation through history, and restoring state while sensor listeners come and go. Within
 * one test, each call to launch builds a fresh activity over the same files directory, so files
 * written by one launch are read by the next. The tests check file contents and toast text after
 * each launch.
 */
package hu.mivador.androidwebviewfunctiontest;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Asset URL the activity is expected to load first; it also serves as the page URL in the
     * alert calls and as a history entry.
     */
    private static final String MAIN_PAGE = "file:///android_asset/main.html";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Where the activity writes its copied assets, the counter and the colour script.
     */
    private final File filesDir = app.getFilesDir();

    @Before
    public void runCopyTaskOnTheCallingThread() {
        // Any AsyncTask the activity starts runs at once on the calling thread, so the files it
        // writes already exist when a test reads them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Starts MainActivity as the launcher does, through the manifest's MAIN / LAUNCHER entry. */
    private ActivityController<MainActivity> launch() {
        // Resolving the intent through the package manager checks that the manifest's launcher
        // entry points at MainActivity, not just that the class can be built.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Drains tasks posted to the main looper during setup, so toasts and posted UI work have
        // happened before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static WebView webViewOf(ActivityController<MainActivity> controller) {
        return controller.get().findViewById(R.id.myWebView);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    @Test
    public void launchOpensMainPageWithJavaScript() {
        WebView webView = webViewOf(launch());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getBuiltInZoomControls());
        assertFalse(settings.getDisplayZoomControls());
        assertEquals(MAIN_PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void firstLaunchCopiesAssetsAndKeepsExistingCopies() throws IOException {
        // A file that already exists must survive the launch unchanged, which the last assertion
        // checks.
        Files.write(new File(filesDir, "test3.html").toPath(), "kept".getBytes(UTF_8));
        launch();
        // Each listed asset must match its copy exactly, compared as UTF-8 text.
        for (String name : new String[] {"popup_content.html", "test4.html", "test7.html", "main.html",
                "popupFooter.html"}) {
            byte[] asset = app.getAssets().open(name).readAllBytes();
            assertEquals(name, new String(asset, UTF_8), read(new File(filesDir, name)));
        }
        assertEquals("kept", read(new File(filesDir, "test3.html")));
    }

    @Test
    public void launchesCountUpAndAnUnreadableCounterToastsError() throws IOException {
        File counter = new File(filesDir, "counter.txt");
        // The first launch counts to 1 and the second to 2, and the file then holds the plain
        // number "2".
        launch();
        assertEquals("Számláló értéke: 1", ShadowToast.getTextOfLatestToast());
        launch();
        assertEquals("Számláló értéke: 2", ShadowToast.getTextOfLatestToast());
        assertEquals("2", read(counter));

        counter.delete();
        // Replacing the file with a directory makes reading it fail; the toast then shows ERROR
        // and the directory is left as it is.
        counter.mkdir();
        launch();
        assertEquals("Számláló értéke: ERROR", ShadowToast.getTextOfLatestToast());
        assertTrue(counter.isDirectory());

        counter.delete();
        // An empty file is not read as zero: the toast shows ERROR and nothing is written back.
        Files.write(counter.toPath(), new byte[0]);
        launch();
        assertEquals("Számláló értéke: ERROR", ShadowToast.getTextOfLatestToast());
        assertEquals("", read(counter));
    }

    @Test
    public void launchesAlternateTheColourThatTheClientServes() throws IOException {
        File script = new File(filesDir, "colorSwitch.js");
        // The stored script alternates between two contents, one per launch: launch 1 writes
        // sarga, launch 2 kek, launch 3 sarga again.
        launch();
        assertEquals("sarga();", read(script));
        launch();
        assertEquals("kek();", read(script));
        WebView webView = webViewOf(launch());
        assertEquals("sarga();", read(script));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Every method called on this proxy returns the same Uri, so the request's URL points at
        // the colour script.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> Uri.parse("file:///android_asset/colorSwitch.js"));
        // The client answers from the file in the files directory, not from the asset, with a
        // JavaScript MIME type.
        WebResourceResponse response = client.shouldInterceptRequest(webView, request);
        assertEquals("application/javascript", response.getMimeType());
        assertEquals("sarga();", new String(response.getData().readAllBytes(), UTF_8));

        script.delete();
        // With the file gone the client returns null and does not serve the script itself.
        assertNull(client.shouldInterceptRequest(webView, request));

        // An empty script counts as neither value, so the next launch writes the first value
        // again.
        Files.write(script.toPath(), new byte[0]);
        launch();
        assertEquals("sarga();", read(script));
    }

    @Test
    public void jsAlertDialogConfirmsOnOkAndCancelsOnCancel() {
        WebView webView = webViewOf(launch());
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<Boolean> confirmed = new ArrayList<>();
        // Records the confirm results that the JsResult passes to this receiver.
        JsResult.ResultReceiver receiver = result -> confirmed.add(result.getResult());
        JsResult okResult = new JsResult(receiver);

        // Returning true means the activity handles the alert itself through its own dialog.
        assertTrue(chrome.onJsAlert(webView, MAIN_PAGE, "Hello", okResult));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alert", shadowOf(dialog).getTitle().toString());
        assertEquals("Hello", shadowOf(dialog).getMessage().toString());
        // Pressing OK confirms the result, which the receiver records as a single true.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), confirmed);

        JsResult cancelledResult = new JsResult(receiver);
        chrome.onJsAlert(webView, MAIN_PAGE, "Again", cancelledResult);
        // Cancelling the dialog without pressing a button must cancel the JavaScript result, so
        // the page is not left waiting.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(cancelledResult).wasCancelled());
    }

    @Test
    public void androidBridgeToastsAndClosesTheApp() {
        ActivityController<MainActivity> controller = launch();
        // The bridge is looked up under the name given when it was added to the WebView.
        MainActivity.JavaScriptInterface bridge =
                (MainActivity.JavaScriptInterface) shadowOf(webViewOf(controller)).getJavascriptInterface("Android");
        bridge.callNativeFunction("Szia");
        assertEquals("Szia", ShadowToast.getTextOfLatestToast());
        assertFalse(controller.get().isFinishing());
        bridge.closeApp();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void backStepsThroughHistoryThenEndsTheActivity() {
        ActivityController<MainActivity> controller = launch();
        WebView webView = webViewOf(controller);
        // Two history entries with test3 current: the first back goes to the main page, and the
        // second, with no history left, finishes the activity.
        shadowOf(webView).pushEntryToHistory(MAIN_PAGE);
        shadowOf(webView).pushEntryToHistory("file:///android_asset/test3.html");
        controller.get().onBackPressed();
        assertEquals(MAIN_PAGE, webView.getUrl());
        assertFalse(controller.get().isFinishing());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void recreationRestoresTheWebViewAndRotationStaysAtZero() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is registered before launch so the activity has a sensor to listen to;
        // after destroy, no listener may remain.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<MainActivity> first = launch();
        shadowOf(webViewOf(first)).pushEntryToHistory(MAIN_PAGE);
        shadowOf(webViewOf(first)).pushEntryToHistory("file:///android_asset/test3.html");
        Bundle saved = new Bundle();
        first.pause().saveInstanceState(saved).stop().destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // Only create runs, with the saved bundle; the WebView must come back on the last page
        // with its history.
        WebView restored = webViewOf(Robolectric.buildActivity(MainActivity.class).create(saved));
        assertEquals("file:///android_asset/test3.html", shadowOf(restored).getLastLoadedUrl());
        assertTrue(restored.canGoBack());

        restored.setRotation(90);
        // The event puts gravity on the y axis only; after it the rotation set by hand just before
        // is back at 0.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.8f, 0}).build());
        assertEquals(0f, restored.getRotation(), 0f);
    }
}
