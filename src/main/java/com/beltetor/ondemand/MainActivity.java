/*
 * Shows a web portal in a WebView and lets the user change the portal's address through a settings
 * popup. The address lives in the shared field serverAddress and is stored in private shared
 * preferences under "appUrl". On start, serverAddress is loaded from those preferences and then
 * opened in the WebView. When the user saves an empty address, it returns to the default at once.
 * When the user saves a non-empty address, a background thread fetches the page with Jsoup. The
 * address is kept only if the page title matches an expected value; then it is saved and reloaded.
 * Every view change from that thread is posted with runOnUiThread.
 */
package com.beltetor.ondemand;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import org.jsoup.Jsoup;

public class MainActivity extends AppCompatActivity {

    WebView webView;
    ImageButton btnSettings;
    String defaultUrl = "http://portal.example";
    /**
     * Starts as the default and is replaced in onCreate by any stored address. The save paths
     * rewrite it, and the progress callback and back handling read it.
     */
    String serverAddress = defaultUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Relaxes the main thread's policy; the blocking server check in GetURLInfo runs on its own thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SharedPreferences sp = getSharedPreferences("ApplicationSettings", Context.MODE_PRIVATE);
        // An empty stored string counts as no stored value, so saving "" makes later launches fall
        // back to the default.
        if (sp != null && !sp.getString("appUrl", "").isEmpty()){
            serverAddress = sp.getString("appUrl","");
        }

        btnSettings = findViewById(R.id.btnSettings);
        if (btnSettings != null) {
            btnSettings.setOnClickListener(this::ShowSettings);
        }

        webView = findViewById(R.id.webView);

        if (webView != null) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(false);
            webSettings.setDomStorageEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                webSettings.setSafeBrowsingEnabled(true);
                webSettings.setAllowFileAccessFromFileURLs(false);
                webSettings.setAllowUniversalAccessFromFileURLs(false);
            }
            // Cached copies are used even when stale, so both save paths call clearCache(true)
            // before loading a new address.
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webSettings.setDefaultTextEncodingName("utf-8");

            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webView.loadUrl(serverAddress);

            webView.setWebChromeClient(new WebChromeClient() {
                // The settings button is only shown on the start page and on login pages
                @Override
                public void onProgressChanged (WebView view, int newProgress)
                {
                    String url = view.getUrl();
                    if (Objects.equals(url, serverAddress) || Objects.equals(url, serverAddress + "/") || Objects.equals(url + "/", serverAddress) || (url != null && url.toLowerCase().contains("login"))){
                        btnSettings.setVisibility(View.VISIBLE);
                    } else {
                        btnSettings.setVisibility(View.GONE);
                    }
                    super.onProgressChanged(view, newProgress);
                }
            });
        }
        // Makes the button visible before the first progress callback decides its state.
        btnSettings.setVisibility(View.VISIBLE);
    }


    @Override
    public void onBackPressed(){
        // On the start page, with or without a trailing slash, the default back handling runs. On
        // every other page the WebView steps back through its history.
        if (Objects.equals(webView.getUrl(), serverAddress) || Objects.equals(webView.getUrl(), serverAddress + "/")){
            super.onBackPressed();
        } else {
            webView.goBack();
        }
    }

    public void ShowSettings(View v){
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The popup supplies the parent when it shows, so no parent is given at inflation.
        View view = inflater.inflate(R.layout.settings_popup, null);

        final EditText txtServerAddress = view.findViewById(R.id.txtServerAddress);
        if (txtServerAddress != null) {
            SharedPreferences sp = getSharedPreferences("ApplicationSettings", Context.MODE_PRIVATE);
            // The field is prefilled only when an address is stored; otherwise it keeps whatever
            // the layout gives it.
            if (sp != null && !sp.getString("appUrl", "").isEmpty()){
                txtServerAddress.setText(sp.getString("appUrl",""));
            }
        }

        // Passing focusable true lets the address field take keyboard input.
        final PopupWindow p = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        Button btnSave = view.findViewById(R.id.btnSave);
        if (btnSave != null) {
            btnSave.setOnClickListener(v1 -> {
                String url = "";
                if (txtServerAddress != null){
                    url = String.valueOf(txtServerAddress.getText());
                }
                // An empty entry skips the network check. It restores the default, stores "",
                // reloads and closes the popup at once.
                if (url.isEmpty()){
                    serverAddress = defaultUrl;
                    SaveSettings("");
                    if (webView != null) {
                        webView.clearCache(true);
                        webView.loadUrl(serverAddress);
                    }
                    p.dismiss();
                } else {
                    // The check runs off the UI thread. On failure the popup stays open so the address can be corrected.
                    final String address = url;
                    new Thread(() -> {
                        if (GetURLInfo(address)){
                            runOnUiThread(p::dismiss);
                        }
                    }).start();
                }
            });
        }
        Button btnCancel = view.findViewById(R.id.btnCancel);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(v12 -> p.dismiss());
        }
        p.showAtLocation(v, Gravity.CENTER, 0, 0);
    }

    /**
     * Returns true only when the address was accepted and saved; loading it into the WebView is
     * handed to the UI thread. On false a warning has been handed to the UI thread.
     */
    public boolean GetURLInfo(String url){
        // This method runs on the Save button's background thread, so the view change is posted to
        // the UI thread.
        runOnUiThread(() -> btnSettings.setVisibility(View.VISIBLE));
        try {
            // Jsoup fetches and parses the page on the calling thread, here the Save button's own
            // thread. A malformed address, a timeout or an HTTP error lands in the catch below.
            String title = Jsoup.connect(url).get().title();
            // The title must match exactly, including case; any other title is rejected.
            if (title.equals("BeltetorOnDemand ERP")){
                // The field is set before the posted load runs, and that load reads the field when
                // it executes.
                serverAddress = url;
                SaveSettings(url);
                if (webView != null) {
                    runOnUiThread(() -> {
                        webView.clearCache(true);
                        webView.loadUrl(serverAddress);
                    });
                }
                return true;
            } else {
                runOnUiThread(() -> ShowMessage("Uyarı", "Geçersiz sunucu adresi!"));
                return false;
            }
        } catch (Exception ex){
            runOnUiThread(() -> ShowMessage("Uyarı", "Geçersiz sunucu adresi!"));
            return false;
        }
    }

    public void ShowMessage(String title, String msg){
        AlertDialog.Builder dlgMsg = new AlertDialog.Builder(MainActivity.this);
        dlgMsg.setTitle(title);
        dlgMsg.setMessage(msg);
        // The single button has an empty handler, so it only closes the dialog.
        dlgMsg.setPositiveButton("Tamam", (dialogInterface, i) -> {

        });
        // A check that ends after the activity has gone shows nothing
        if (!isFinishing()) {
            dlgMsg.create().show();
        }
    }

    /**
     * The parameter hides the field of the same name, so only the preference is written and
     * serverAddress is left unchanged. apply() writes in the background.
     */
    public void SaveSettings(String serverAddress){
        SharedPreferences.Editor editor = getSharedPreferences("ApplicationSettings", MODE_PRIVATE).edit();
        editor.putString("appUrl", serverAddress);
        editor.apply();
    }
}
