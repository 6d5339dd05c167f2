/*
 * Opens WebViewActivity with a link extra and checks three things: the link loads with
 * "?web-app=1" appended, the WebViewClient routes links, and the back button finishes the
 * activity. Links on other hosts go to an ACTION_VIEW intent, while links on the portal host stay
 * in the WebView; both kinds return true from shouldOverrideUrlLoading.
 */
package com.welmevan.fap;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welmevan.fap.utils.APIFAP;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewTest extends AppTestBase {

    @Test
    public void opensLinkAndRoutesOffHostLinksOutside() {
        String link = APIFAP.serverPath + "/node/201";
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra(WebViewActivity.EXTRA_LINK, link)).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(link + "?web-app=1", shadow.getLastLoadedUrl());
        WebViewClient client = shadow.getWebViewClient();

        // The second host only ends with the portal's name inside a longer label, so it must count
        // as outside: matching is by whole host, not by string suffix.
        for (String outside : new String[]{"https://www.example.org/x", "https://xevents-portal.example/y"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, outside));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(outside), view.getData());
        }
        // A subdomain and a host in mixed case both count as inside, so the check ignores case and
        // accepts subdomains.
        for (String inside : new String[]{"https://events-portal.example/node/5", "https://news.Events-Portal.example/a"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, inside));
            assertEquals(inside, shadow.getLastLoadedUrl());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // client must handle that failure, still return true and start nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue("a scheme no app handles", client.shouldOverrideUrlLoading(webView, "unhandled-scheme://x"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.backBtn).performClick();
        assertTrue(activity.isFinishing());
    }
}
