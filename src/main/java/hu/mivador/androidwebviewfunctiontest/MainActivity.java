/*
 * Shows main.html from the app's assets in a WebView and links the page to files in internal
 * storage. At start a background task copies the listed assets into internal storage if they are
 * absent, then raises a counter file by one and shows the value in a toast. onCreate also switches
 * the stored text of colorSwitch.js between two calls, and any request for that asset URL is
 * answered from the internal file. Page scripts reach native code through the "Android" object,
 * alert() opens a native dialog, and the WebView history is kept across recreation and followed by
 * the back key.
 */
package hu.mivador.androidwebviewfunctiontest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate after setContentView, then used by the listeners, the state methods and
     * onBackPressed.
     */
    private WebView webView;
    /**
     * Each name is copied by CopyHtmlFilesTask only when no internal file of that name exists, so
     * later edits to the internal copies survive relaunches; counter.txt is the file
     * incrementCounter reads.
     */
    private static final String[] HTML_FILES = {
            "popup_content.html",
            "test3.html",
            "test4.html",
            "test7.html",
            "main.html",
            "popupFooter.html",
            "counter.txt",
    };
    /**
     * The WebView's own state bundle is nested under this key inside the activity's saved state.
     */
    private static final String KEY_WEBVIEW_STATE = "webview_state";
    /**
     * Enabled in onCreate and disabled in onDestroy, so it only delivers callbacks between those
     * two calls.
     */
    private OrientationEventListener orientationEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Copying runs on a background thread; the counter is read once it has finished
        // (onPostExecute), so a first launch counts the copied counter.txt.
        new CopyHtmlFilesTask(getApplicationContext()).execute();
        try {
            File file = new File(getFilesDir(), "colorSwitch.js");

            // Beolvassuk a fájl aktuális tartalmát
            boolean fileExists = file.exists();
            // The stored call alternates on each launch. No file gives "sarga();", a first line of
            // "sarga();" gives "kek();", and any other first line, or none, gives "sarga();" again.
            String newString = "sarga();";
            if (fileExists) {
                // Only the first line is read; an empty file gives null, which fails the equals
                // check and yields "sarga();".
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String currentString = reader.readLine();
                reader.close();

                // Ellenőrizze a jelenlegi értéket, és cserélje ki a másikra
                if ("sarga();".equals(currentString)) {
                    newString = "kek();";
                }
            }

            // Új érték beírása a fájlba
            FileOutputStream fos = new FileOutputStream(file);
            // A FileOutputStream opened without append truncates the file, so it holds only the
            // new call, with no line break.
            fos.write(newString.getBytes());
            fos.close();
        } catch (IOException e) {
            // If reading or writing fails, the error is printed and setup of the WebView still
            // goes ahead.
            e.printStackTrace();
        }

        webView = findViewById(R.id.myWebView);
        // On every reported orientation change, whatever the angle, the view's rotation is set
        // back to 0.
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (webView != null) {
                    webView.setRotation(0);
                }
            }
        };
        orientationEventListener.enable();
        // WebView beállításainak konfigurálása
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // This later call overrides the true set above, so the built-in zoom controls end up
        // disabled.
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        // Lets a page loaded over HTTPS also load HTTP subresources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Beállítjuk a WebChromeClient implementációt
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView webView, String url, String message, final JsResult result) {
                // The JsResult must be settled on every path: OK confirms it and cancelling the
                // dialog cancels it, which releases the page's waiting alert() call.
                new AlertDialog.Builder(webView.getContext())
                        .setTitle("Alert")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                (dialog, which) -> result.confirm())
                        .setOnCancelListener(dialog -> result.cancel())
                        .create()
                        .show();
                // Returning true tells the WebView the alert is handled here, so it shows no
                // default dialog of its own.
                return true;
            }
        });
        // Exposed to page scripts as window.Android; only methods marked @JavascriptInterface can
        // be called.
        webView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Exact string match, so a URL with a query string or any other path gets default
                // loading; this one is served from the internal copy that onCreate alternates.
                if (request.getUrl().toString().equals("file:///android_asset/colorSwitch.js")) {
                    try {
                        File file = new File(getFilesDir(), "colorSwitch.js");
                        FileInputStream fis = new FileInputStream(file);
                        // The stream is handed to the WebView, which reads the script from it.
                        return new WebResourceResponse("application/javascript", "UTF-8", fis);
                    } catch (IOException e) {
                        // A missing internal file raises FileNotFoundException, an IOException, so
                        // control falls through to default handling.
                        e.printStackTrace();
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }
        });
        // Állapot visszaállítása
        if (savedInstanceState != null) {
            // On recreation the saved history is restored in place of loading main.html.
            webView.restoreState(savedInstanceState.getBundle(KEY_WEBVIEW_STATE));
        } else {
            // Alapértelmezett URL betöltése, ha nincs mentett állapot
            webView.loadUrl("file:///android_asset/main.html");
        }
    }

    @Override
    protected void onDestroy() {
        orientationEventListener.disable();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Mentjük a WebView állapotát
        Bundle webViewState = new Bundle();
        // saveState writes the WebView's back/forward list into the fresh bundle stored under
        // KEY_WEBVIEW_STATE.
        webView.saveState(webViewState);
        outState.putBundle(KEY_WEBVIEW_STATE, webViewState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls this after onStart and only when saved state exists, so it restores the
        // WebView again after the restore in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
        // Visszaállítjuk a WebView állapotát
        webView.restoreState(savedInstanceState.getBundle(KEY_WEBVIEW_STATE));
    }

    /**
     * An inner class, so onPostExecute can call the activity's incrementCounter.
     */
    private class CopyHtmlFilesTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        public CopyHtmlFilesTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Example: on a first launch none of the seven files exist, so all are copied; on
            // later launches none are.
            for (String file : HTML_FILES) {
                if (!isFileExistsInInternalStorage(file)) {
                    copyFileFromAssetsToInternalStorage(file);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Runs on the main thread after doInBackground returns, so the toast can be shown and
            // counter.txt has already been copied.
            incrementCounter();
        }

        private boolean isFileExistsInInternalStorage(String fileName) {
            File file = new File(context.getFilesDir(), fileName);
            return file.exists();
        }

        /**
         * I/O errors are printed and not rethrown, so the loop moves on to the next file.
         */
        private void copyFileFromAssetsToInternalStorage(String fileName) {
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                AssetManager assetManager = context.getAssets();
                inputStream = assetManager.open(fileName);

                // Célfájlnév meghatározása
                // The target keeps the asset's name, so it is the same file that the checks above
                // and the code in onCreate look for.
                File targetFile = new File(context.getFilesDir(), fileName);

                outputStream = new FileOutputStream(targetFile);
                copyFile(inputStream, outputStream);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed in finally whether or not copying succeeded; the null
                // checks cover a failure before a stream was opened.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Reads in 1024-byte chunks until read returns -1, writing only bytesRead bytes so a short
         * last chunk adds no leftover buffer bytes.
         */
        private void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        }
    }

    public class AssetWebViewClient extends WebViewClient {

        private Context context;

        public AssetWebViewClient(Context context) {
            this.context = context;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if (url.startsWith("file:///android_asset/")) {
                String assetPath = url.replaceFirst("file:///android_asset/", "");
                try {
                    InputStream inputStream = context.getAssets().open(assetPath);
                    return new WebResourceResponse("text/html", "UTF-8", inputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return super.shouldInterceptRequest(view, url);
        }
    }

    // JavaScriptInterface osztály
    public class JavaScriptInterface {

        private Context context;

        public JavaScriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void closeApp() {
            // Called from page script as Android.closeApp(); it finishes the activity that owns
            // the WebView.
            finish();
        }

        @JavascriptInterface
        public void callNativeFunction(String message) {
            // Shows whatever text the page passes, as a short toast.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Returning false lets the WebView load every navigation itself; counter.txt is served from
     * the packaged asset, not from the internal copy that incrementCounter raises.
     */
    private class Callback extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // A counter.txt kérést az assets mappából szolgáljuk ki
            if (request.getUrl().toString().equals("file:///android_asset/counter.txt")) {
                try {
                    InputStream inputStream = getAssets().open("counter.txt");
                    return new WebResourceResponse("text/plain", "UTF-8", inputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return super.shouldInterceptRequest(view, request);
        }
    }
    private void createFile(String Name, String data) throws IOException {
        Context context = getApplicationContext();
        // MODE_PRIVATE without append replaces any existing content of the named file in the app's
        // files directory.
        FileOutputStream fos = context.openFileOutput(Name, Context.MODE_PRIVATE);
        fos.write(data.getBytes());
        fos.close();
    }

    /**
     * Reads the first line of counter.txt in internal storage, adds one, and writes it back. For
     * example, "4" becomes "5" and the toast shows "Számláló értéke: 5". If the file is not
     * present yet, or its first line is not a number, the ERROR toast is shown and nothing is
     * written.
     */
    private void incrementCounter() {
        File file = new File(getFilesDir(), "counter.txt");
        int counter = 0;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            reader.close();
            // parseInt accepts no surrounding spaces, so " 4" fails, and an empty file gives a
            // null line, which also throws NumberFormatException.
            counter = Integer.parseInt(line);
            // At 2147483647 the increment wraps to -2147483648.
            counter++;

            // FileWriter without append overwrites the file, and the value has no line break, so
            // the next readLine returns exactly the number.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(String.valueOf(counter));
            writer.close();

            String toastText = "Számláló értéke: " + counter;
            Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            String toastText = "Számláló értéke: ERROR" ;
            Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onBackPressed() {
        // The back key first steps back through the WebView history and only leaves the activity
        // when there is no earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
