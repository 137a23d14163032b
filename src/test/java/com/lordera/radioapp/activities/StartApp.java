/*
 * Runs the app once under Robolectric and prints what each step returns instead of asserting. It
 * serves its own page and image, starts MainActivity through AppHost.start with that page or the
 * URL in the page system property, then asks the web view's client for the page as text/html and
 * for the first image it links, as the host WebView would. Last it prints the first request the
 * local ProxyServer recorded, with its X-Binu headers.
 */
package com.lordera.radioapp.activities;

import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.BinuWebView;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import proxyserver.ProxyServer;

/**
 * Starts the app as its host runs it (README): Robolectric creates MyApplication and MainActivity
 * with LOCAL pointed at the proxy stand-in, then this does the host WebView's part once for the
 * start page (-Dpage=URL, else a page served here) and one image on it, and prints what came back.
 * Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MockWebServer pages = new MockWebServer();
        pages.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Paths ending in .png get a generated image; every other path gets the same HTML
                // page, whose img tag supplies the image request below.
                if (request.getPath().endsWith(".png")) {
                    return new MockResponse().setHeader("Content-Type", "image/png").setBody(png());
                }
                return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                        .setBody("<html><body><h1>Radio</h1><img src=\"/logo.png\">"
                                + "<a href=\"/next\" target=\"_blank\">next</a></body></html>");
            }
        });
        String page = System.getProperty("page", pages.url("/").toString());
        BinuWebView view = AppHost.webView(AppHost.start(page));

        System.out.println("init: " + (BinuProxy.isInitialised ? "onSuccess" : "onFailure"));
        System.out.println("NET_STATUS: " + BinuProxy.NET_STATUS);
        System.out.println("loaded: " + shadowOf(view).getLastLoadedUrl());
        WebResourceResponse response = AppHost.intercept(view, page, "text/html");
        String html = new String(print("page", response), "UTF-8");
        // A status of 400 or more is an error answer; loadBinu then loads the page again, and the
        // run waits until the view receives content through loadDataWithBaseURL, which it prints.
        if (response != null && response.getStatusCode() >= 400) {
            view.loadBinu(page);
            AppHost.await(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
            System.out.println("error page: " + shadowOf(view).getLastLoadDataWithBaseURL().data);
        }
        Matcher image = Pattern.compile("<img[^>]+src=\"([^\"]+)\"").matcher(html);
        if (image.find()) {
            String src = HttpUrl.get(page).resolve(image.group(1)).toString();
            print("image " + src, AppHost.intercept(view, src, "image/*"));
        }

        ProxyServer proxy = AppHost.proxy();
        // The ProxyServer records requests as they arrive, so the run waits for at least one
        // before reading the first.
        AppHost.await(() -> !proxy.received().isEmpty());
        List<ProxyServer.Received> received = proxy.received();
        ProxyServer.Received client = received.get(0);
        System.out.println("stand-in received: " + client.method + " " + client.path);
        System.out.println("  X-Binu: " + client.binu);
        // X-Binu-Context is Base64, decoded here to UTF-8 text; a missing header prints null.
        System.out.println("  X-Binu-Context: " + (client.context == null ? null
                : new String(Base64.decode(client.context, Base64.DEFAULT), "UTF-8")));
        pages.shutdown();
    }

    private static byte[] print(String what, WebResourceResponse response) throws Exception {
        // A null response means the client did not intercept, so the WebView would load the URL
        // itself; the empty array lets the caller's img search simply find nothing.
        if (response == null) {
            System.out.println(what + ": passed through to the WebView");
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = response.getData();
        if (in != null) {
            byte[] buffer = new byte[4096];
            // Reads 4096-byte chunks until read returns 0 or -1; a null stream prints length 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        System.out.println(what + ": status=" + response.getStatusCode() + " " + response.getReasonPhrase()
                + " type=" + response.getMimeType() + " length=" + out.size());
        return out.toByteArray();
    }

    private static Buffer png() {
        try {
            // A 40 by 40 RGB image written by ImageIO as PNG bytes; any encoding error aborts the
            // run.
            BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return new Buffer().write(out.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
