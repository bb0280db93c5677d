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
    String serverAddress = defaultUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Allows the blocking server check in GetURLInfo to run on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // An empty or missing stored value keeps defaultUrl.
        SharedPreferences sp = getSharedPreferences("ApplicationSettings", Context.MODE_PRIVATE);
        if (sp != null && !sp.getString("appUrl", "").isEmpty()){
            serverAddress = sp.getString("appUrl","");
        }

        btnSettings = (ImageButton) findViewById(R.id.btnSettings);
        if (btnSettings != null) {
            btnSettings.setOnClickListener(this::ShowSettings);
        }

        webView = (WebView) findViewById(R.id.webView);

        if (webView != null) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(false);
            webSettings.setDomStorageEnabled(true);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                webSettings.setSafeBrowsingEnabled(true);
                webSettings.setAllowFileAccessFromFileURLs(false);
                webSettings.setAllowUniversalAccessFromFileURLs(false);
            }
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
                    if (Objects.equals(url, serverAddress) || Objects.equals(url, serverAddress + "/") || Objects.equals(url + "/", serverAddress) || url.toLowerCase().contains("login")){
                        btnSettings.setVisibility(View.VISIBLE);
                    } else {
                        btnSettings.setVisibility(View.GONE);
                    }
                    super.onProgressChanged(view, newProgress);
                }
            });
        }
        btnSettings.setVisibility(View.VISIBLE);
    }


    @Override
    public void onBackPressed(){
        if (webView.getUrl().equals(serverAddress + "/")){
            super.onBackPressed();
        }
        webView.goBack();
    }

    public void ShowSettings(View v){
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.settings_popup, null);

        final EditText txtServerAddress = (EditText) view.findViewById(R.id.txtServerAddress);
        if (txtServerAddress != null) {
            SharedPreferences sp = getSharedPreferences("ApplicationSettings", Context.MODE_PRIVATE);
            if (sp != null && !sp.getString("appUrl", "").isEmpty()){
                txtServerAddress.setText(sp.getString("appUrl",""));
            }
        }

        // Focusable so the text field can take keyboard input. Outside touches also dismiss it.
        final PopupWindow p = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        Button btnSave = (Button) view.findViewById(R.id.btnSave);
        if (btnSave != null) {
            btnSave.setOnClickListener(v1 -> {
                String url = "";
                if (txtServerAddress != null){
                    url = String.valueOf(txtServerAddress.getText());
                }
                // An empty entry restores defaultUrl and stores an empty string, which onCreate
                // and ShowSettings read as "nothing saved".
                if (url.isEmpty()){
                    serverAddress = defaultUrl;
                    SaveSettings("");
                    if (webView != null) {
                        webView.clearCache(true);
                        webView.loadUrl(serverAddress);
                    }
                    p.dismiss();
                } else {
                    // On failure the popup stays open so the address can be corrected.
                    if (GetURLInfo(url)){
                        p.dismiss();
                    }
                }
            });
        }
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        if (btnCancel != null) {
            btnCancel.setOnClickListener(v12 -> p.dismiss());
        }
        p.showAtLocation(v, Gravity.CENTER, 0, 0);
    }

    /**
     * Returns true only when the address was accepted, saved and loaded into the WebView. On false
     * a warning has already been shown.
     */
    public boolean GetURLInfo(String url){
        btnSettings.setVisibility(View.VISIBLE);
        try {
            // Jsoup fetches and parses the page on the calling thread, here the UI thread, which
            // is why onCreate relaxes the thread policy. A malformed address, a timeout or an HTTP
            // error lands in the catch below.
            String title = Jsoup.connect(url).get().title();
            // An address is stored only if its page title matches exactly. A reachable server with
            // any other title is rejected the same way as an unreachable one.
            if (title.equals("BeltetorOnDemand ERP")){
                serverAddress = url;
                SaveSettings(url);
                if (webView != null) {
                    // The cache is cleared because the WebView prefers cached pages
                    // (LOAD_CACHE_ELSE_NETWORK), so pages from the previous server could otherwise
                    // appear.
                    webView.clearCache(true);
                    webView.loadUrl(serverAddress);
                }
                return true;
            } else {
                ShowMessage("Uyarı", "Geçersiz sunucu adresi!");
                return false;
            }
        } catch (Exception ex){
            ShowMessage("Uyarı", "Geçersiz sunucu adresi!");
            return false;
        }
    }

    public void ShowMessage(String title, String msg){
        AlertDialog.Builder dlgMsg = new AlertDialog.Builder(MainActivity.this);
        dlgMsg.setTitle(title);
        dlgMsg.setMessage(msg);
        dlgMsg.setPositiveButton("Tamam", (dialogInterface, i) -> {

        });
        dlgMsg.create().show();
    }

    /**
     * The parameter shadows the field, and only the stored preference changes. apply() writes
     * asynchronously.
     */
    public void SaveSettings(String serverAddress){
        SharedPreferences.Editor editor = getSharedPreferences("ApplicationSettings", MODE_PRIVATE).edit();
        editor.putString("appUrl", serverAddress);
        editor.apply();
    }
}
