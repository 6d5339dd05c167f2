package com.welmevan.fap;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Shows the page passed in EXTRA_LINK. Links on the portal host stay in this WebView; links to any
 * other host open in an external app.
 */
public class WebViewActivity extends AppCompatActivity {

    public static final String EXTRA_LINK = "EXTRA_LINK";
    private WebView mWebview;
    private String link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // Initialize webView
        link = getIntent().getStringExtra(EXTRA_LINK);
        mWebview = findViewById(R.id.webView);
        mWebview.getSettings().setJavaScriptEnabled(true);
        // Remote debugging only in a debuggable build, never in the released one.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        mWebview.setWebViewClient(new WebViewClient());
        // "web-app=1" joins the link's own query string with "&", or starts one with "?". A missing
        // extra gives the URL "null?web-app=1".
        mWebview.loadUrl(link + (String.valueOf(link).contains("?") ? "&" : "?") + "web-app=1");

        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // This replaces the plain WebViewClient set above, so this client is the one that handles
        // navigation.
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Intercept for external links
                if (!isPortalHost(Uri.parse(url).getHost())) {
                    // Create intent to open on default browser
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles the link's scheme: it is not followed.
                    }
                    return true;
                }
                // Open link on our webview
                view.loadUrl(url);
                return true;
            }
        });
    }

    /**
     * Matches the host exactly or as any subdomain, case-insensitively. A lookalike host such as
     * "xevents-portal.example" does not match, because the suffix check requires the leading dot.
     */
    private static boolean isPortalHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        return h.equals("events-portal.example") || h.endsWith(".events-portal.example");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
