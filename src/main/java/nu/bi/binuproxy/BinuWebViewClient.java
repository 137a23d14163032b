/*
 * Routes every WebView resource load and top-level navigation through the app's proxy rules. Both
 * shouldInterceptRequest overloads feed processRequest, which asks getAction whether the WebView
 * should load the URL itself (PASSTHRU), get an empty page (BLOCKED) or get a response fetched by
 * HttpUtil.sGet, with image URLs rewritten by ImageOptimizer and HTML link targets rewritten on
 * the way. shouldOverrideUrlLoading turns non-HTTP schemes into intents for share targets or other
 * apps, sends binu-internal links to loadBinu, and applies the same getAction decision to
 * everything else. The state it works on is the view's mACL, mProxyMode and useProxy, shared with
 * BinuWebView.
 */
package nu.bi.binuproxy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import nu.bi.binuproxy.http.Http;
import nu.bi.binuproxy.http.HttpUtil;
import nu.bi.binuproxy.session.SessionManager;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Has no instance fields; every decision reads the BinuWebView handed to the callback, which is
 * why each callback casts its view to that type.
 */
public class BinuWebViewClient extends WebViewClient {

    /**
     * Used with matches(), so the whole scheme must fit: "http" and "https" pass, while "data",
     * "mailto" or a share-target scheme do not; schemes are lower-cased by normalizeScheme before
     * testing.
     */
    private static final Pattern schemePattern = Pattern.compile("^http[s]*");
    /**
     * Matches a dot and one of the extensions anywhere in the string, not only at the end, so
     * "/img/a.png?v=2" counts as an image; the test is case-sensitive, so ".PNG" does not.
     */
    private static final Pattern imagePattern = Pattern.compile(".+\\.(jpg|jpeg|png|webp|svg).*");

    /**
     * PASSTHRU leaves the load to the WebView untouched, ALLOWED means this client handles it
     * (fetching in processRequest, or reloading under URLPROXY), and BLOCKED stops it.
     */
    enum RequestAction {
        PASSTHRU,
        ALLOWED,
        BLOCKED
    }

    @SuppressLint("NewApi")
    private static WebResourceResponse processRequest(@NonNull final BinuWebView binuWebView, @NonNull String url, WebResourceRequest request) {

        Log.v("BinuWebViewClient", "processRequest: API " + Build.VERSION.SDK_INT);
        HttpUtil.sendBinuContext();
        ArrayList<Pattern> acl = binuWebView.mACL;
        RequestAction action = getAction(url, binuWebView.mProxyMode, acl);
        switch (action) {
            case PASSTHRU:
                return null;
            case BLOCKED:
                // A null stream gives the WebView an empty document in place of the resource.
                return new WebResourceResponse("text/html", "utf-8", null);
            default:
                break;
        }

        String scheme = "";
        try {
            // If normalizeScheme or the check below throws, scheme may still be "", so that case
            // ends in the empty response, not the data branch.
            scheme = Uri.parse(url).normalizeScheme().getScheme();

            if (!schemePattern.matcher(scheme).matches()) {
                throw new IllegalArgumentException("Unsupported URI scheme "+url);
            }
        } catch (IllegalArgumentException ilE) {
            // data: URIs carry their own content and are left to the WebView; every other non-HTTP
            // scheme is answered with an empty page.
            if (scheme.equals("data")) {
                return null;
            }
            //TODO parse scheme for facebook, twitter etc and show appropriate content
            return new WebResourceResponse("text/html", "utf-8", null);
        }

        Map<String, String> headers = new HashMap<>();
        String u = null;
        String accept = null;
        String method = null;

        if (request != null) {
            u = Uri.parse(url).getPath();
            headers = request.getRequestHeaders();
            accept = headers.get("Accept");
            method = request.getMethod();
        }

        if ((accept == null && imagePattern.matcher(url).matches())
                || ((accept != null && accept.contains("image/")) && (u != null && imagePattern.matcher(u).matches()))) {
            // requests are intercepted off the UI thread, so the layout is changed on it
            binuWebView.post(new Runnable() {
                @Override
                public void run() {
                    binuWebView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    binuWebView.measure(View.MeasureSpec.makeMeasureSpec(binuWebView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(binuWebView.getHeight(), View.MeasureSpec.EXACTLY));
                }
            });
            // images are requested at 80% of the view width, height is left to the optimizer
            int w = (int) (binuWebView.getMeasuredWidth() * 0.8);
            int h = binuWebView.getMeasuredHeight();
            Log.v("BinuWebViewClient", String.format("shouldInterceptRequest: w=%d; h=%d", w, h));
            // optimize divides the width by screen density, so a measured 800 px gives w 640 and,
            // at density 2, a w_320 transform.
            url = ImageOptimizer.optimize(w, 0, url, null);
        }

        //TODO http method
        Log.v("BinuWebViewClient", String.format("shouldInterceptRequest: %s %s", request == null ? "GET" : method, url));
        // The fetch goes out as a GET with the original request headers whatever the method; a
        // null result means no response and becomes an empty page.
        Response<ResponseBody> response = HttpUtil.sGet(url, headers);
        if (response == null) {
            return new WebResourceResponse("text/html", "utf-8", null);
        }
        String contentType = response.headers().get("content-type");

        // Only the bare media type is kept: "text/html; charset=ISO-8859-1" gives "text/html", and
        // a missing header gives "", which also skips the HTML rewrite below.
        String type = contentType == null ? "" : contentType.split(";", 2)[0];

        // The status-code form of WebResourceResponse rejects an empty reason phrase, so "OK"
        // stands in for one.
        String message = (response.message() == null || response.message().isEmpty()) ? "OK" : response.message();

        // 3xx responses are reported as 200 so the WebView does not trigger a redirect
        int statusCode = response.code() < 300 || response.code() >= 400 ? response.code() : 200;

        // Error responses keep their body so the WebView can show the server's error page; either
        // body may be null.
        ResponseBody body = response.isSuccessful() ? response.body() : response.errorBody();

        if (body != null && (type.startsWith("text/html"))) {
            try {
                // string() reads the whole body and closes it, so the body must be replaced before
                // byteStream is used further down.
                String content = body.string();

                // Every double-quoted target attribute is forced to _top so links load in the
                // top-level frame instead of a new window or named frame; the lazy .*? stops at
                // the next quote, and single-quoted targets are not matched.
                content = content.replaceAll("target=\".*?\"", "target=\"_top\"");
                body = ResponseBody.create(MediaType.parse(type), content);
            } catch (IOException iEx) {
                Log.e("BinuWebViewClient", "shouldInterceptRequest: ", iEx);
                // The original body is already consumed, so there is nothing left to pass through.
                return new WebResourceResponse("text/html", "utf-8", null);
            }
        }

        Map<String, String> responseHeaders = new HashMap<>();
        // For a header sent several times, headers().get keeps only the last value.
        for (String key : response.headers().names()) {
            //TODO: Check if the final response should really contain multiple values for each header ...
            // Seemed simpler to do this way
            responseHeaders.put(key, response.headers().get(key));
        }

        // the body's own charset: UTF-8 for rewritten HTML, else the one that the response names
        Charset charset = body == null || body.contentType() == null ? null : body.contentType().charset();
        String encoding = charset == null ? null : charset.name();

        // The constructor carrying status, reason and headers exists only from API 21; older
        // devices get type, encoding and body alone.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new WebResourceResponse(type,
                                                                        encoding,
                                                                        statusCode,
                                                                        message,
                                                                        responseHeaders,
                                                                    body != null ? body.byteStream() : null);
        }

        return new WebResourceResponse(type, encoding, body != null ? body.byteStream() : null);
    }

    /**
     * Checks run in order and the first hit wins: URLPROXY links already under the URL encoder,
     * NATIVE without an ACL, free domains, and EXTERNAL or DIRECT mode all pass through. Otherwise
     * URLPROXY or INAPP without an ACL stays ALLOWED, and every other case is allowed only if the
     * domain Util.getDomain extracts fully matches an ACL pattern; an empty ACL blocks everything.
     */
    private static RequestAction getAction(String url, BinuWebView.ProxyMode mode, ArrayList<Pattern> acl) {
        RequestAction action = RequestAction.ALLOWED;
        if(mode == BinuWebView.ProxyMode.URLPROXY && url.startsWith(BinuProxy.getSettings().mDeployment.mUrlEncoder)) {
            action = RequestAction.PASSTHRU;
        } else if(mode == BinuWebView.ProxyMode.NATIVE && acl == null) {
            action = RequestAction.PASSTHRU;
        } else if(BinuProxy.isFreeDomain(url)) {
            action = RequestAction.PASSTHRU;
        } else if (mode == BinuWebView.ProxyMode.EXTERNAL) {
            action = RequestAction.PASSTHRU;
        } else if (mode == BinuWebView.ProxyMode.DIRECT) {
            action = RequestAction.PASSTHRU;
        } else {
            // For URLPROXY or INAPP this branch is taken only when an ACL is set.
            if ((mode != BinuWebView.ProxyMode.URLPROXY && mode != BinuWebView.ProxyMode.INAPP) || acl != null) {
                if (acl.size() > 0) {
                    action = RequestAction.BLOCKED;
                    for (Pattern pattern : acl) {
                        String domain = Util.getDomain(url);
                        Log.v("BinuWebViewClient", String.format("getAction: domain=[%s] pattern=[%s]", domain, pattern));
                        // matches() needs the whole domain to fit the pattern, not just a part of
                        // it.
                        if (pattern.matcher(domain).matches()) {
                            action = RequestAction.ALLOWED;
                            break;
                        }
                    }

                } else {
                    action = RequestAction.BLOCKED;
                }
            }
        }

        Log.d("BinuWebViewClient", String.format("getAction: %s %s", action.toString(), url));

        return action;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        String msg = String.format("code=%d desc=%s url=%s", errorCode, description, failingUrl);
        Log.e("BinuWebViewClient", "onReceivedError: "+msg);
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        String msg = String.format("code=%d desc=%s %s url=%s", error.getErrorCode(), error.getDescription(), request.getMethod(), request.getUrl());
        Log.e("BinuWebViewClient", "onReceivedError: "+msg);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        Log.v("BinuWebViewClient", "onReceivedHttpAuthRequest: host="+host+" realm="+realm);
        int appId = BinuProxy.getBinuAppId();
        String deviceId = SessionManager.getDeviceId();
        // the app's credentials go only to the deployment's own proxy and URL encoder
        InetSocketAddress proxy = Http.getProxySocketAddress();
        // proxy is null when no proxy address is set, and then only the URL encoder host
        // qualifies.
        if ((proxy != null && host.equals(proxy.getHostString()))
                || host.equals(Uri.parse(BinuProxy.getSettings().mDeployment.mUrlEncoder).getHost())) {
            handler.proceed(appId+"", deviceId);
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        String msg = String.format("code=%d reason=%s %s url=%s", errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getMethod(), request.getUrl());
        Log.e("BinuWebViewClient", "onReceivedHttpError: "+msg);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Log.e("BinuWebViewClient", "onRenderProcessGone: \n"+detail.toString());

        // Returning false reports the lost renderer as unhandled, so the system ends the app
        // process as well.
        return false;
    }

    @SuppressLint("NewApi")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

        String msg = String.format("shouldInterceptRequest: %s URL=%s", request.getMethod(), request.getUrl().toString());
        Log.v("BinuWebViewClient", msg);

        return processRequest((BinuWebView)view, request.getUrl().toString(), request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        // Legacy callback without request details.
        return processRequest((BinuWebView) view, url, null);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Delegates so both API levels share one decision path.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Log.v("BinuWebViewClient", "shouldOverrideUrlLoading: API "+ Build.VERSION.SDK_INT);

        Uri uri;
        final Context context = view.getContext();
        try {
            uri = Uri.parse(url).normalizeScheme();
        } catch (IllegalArgumentException ilEx) {
            // An unparsable URL is left to the WebView to load or fail on.
            Log.e("BinuWebViewClient", "shouldOverrideUrlLoading: ", ilEx);
            HttpUtil.sendBinuContext();
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        String scheme = uri.getScheme();


        if(!schemePattern.matcher(scheme).matches()) {
            try {
                // A share target is chosen by the upper-cased scheme matching a ShareTarget
                // constant name; an unknown scheme makes valueOf throw IllegalArgumentException,
                // caught below.
                final ShareTarget shareTarget = ShareTarget.valueOf(scheme.toUpperCase());
                Intent shareIntent = new Intent(shareTarget.action);

                try {
                    // Throws NameNotFoundException when the target app is absent, which drops to
                    // the fallback below.
                    packageManager.getPackageInfo(shareTarget.packageName, 0);
                    shareIntent.setPackage(shareTarget.packageName);

                    // For the WHATSAPP target, the link becomes an https send link carrying only
                    // the phone and text parameters; if both are absent the original URI is kept.
                    if(shareTarget == ShareTarget.WHATSAPP) {
                        shareTarget.label = uri.getQueryParameter("text");
                        String phone = uri.getQueryParameter("phone");

                        if(shareTarget.label != null || phone != null) {
                            Uri.Builder builder = new Uri.Builder()
                                    .scheme("https")
                                    .authority("api.whatsapp.com")
                                    .path("/send");

                            if(phone != null) {
                                builder = builder.appendQueryParameter("phone", phone);
                            }
                            if(shareTarget.label != null) {
                                builder = builder.appendQueryParameter("text", shareTarget.label);
                            }

                            uri = builder.build();

                        }
                    }

                    shareIntent.setData(uri);
                    context.startActivity(shareIntent);
                } catch (PackageManager.NameNotFoundException e) {
                    // Without the target app, the intent is offered to any app that resolves it,
                    // after the toast.
                    Toast.makeText(context.getApplicationContext(), shareTarget.packageName +" not installed", Toast.LENGTH_SHORT).show();
                    shareIntent.setData(uri);
                    if(shareIntent.resolveActivity(packageManager) != null) {
                        context.startActivity(shareIntent);
                    } else {
                        Toast.makeText(context.getApplicationContext(), "cannot handle "+uri.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
                // Share-scheme links are never loaded by the WebView itself.
                return true;

            } catch (IllegalArgumentException ilEx) {
                boolean handled = false;

                // unknown scheme: hand it to any app that can view it from a browser
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing component and selector limits resolution to implicit matching on
                // action, data and the BROWSABLE category.
                intent.setComponent(null);
                intent.setSelector(null);
                if (intent.resolveActivity(packageManager) != null) {
                    context.startActivity(intent);
                    handled = true;
                } else {
                    Toast.makeText(context.getApplicationContext(), "cannot handle "+uri.toString(), Toast.LENGTH_SHORT).show();
                    handled = true;
                }
                // Both branches set handled, so the WebView never tries an unknown scheme itself.
                return handled;

            }
        }

        BinuWebView binuWebView = (BinuWebView) view;

        // The navigation is recorded before the internal and ACL checks, so links blocked below
        // are recorded too.
        SessionManager.onNavigate(context, url, binuWebView.getTitle());

        boolean isBinuInternal;
        if(binuWebView.mIsBinuInternalDefined) {
            isBinuInternal = binuWebView.mIsBinuInternal;
        } else {

            if (!schemePattern.matcher(uri.getScheme().toLowerCase()).matches()) {
                HttpUtil.sendBinuContext();
                return false;
            }

            isBinuInternal = uri.getQueryParameterNames().contains("binuxml");
        }

        if(isBinuInternal) {
            binuWebView.loadBinu(url);
            return true;
        }

        BinuWebView.ProxyMode mode = binuWebView.mProxyMode;
        ArrayList<Pattern> acl = binuWebView.mACL;
        RequestAction action = getAction(url, mode, acl);
        Log.v("BinuWebViewClient", "shouldOverrideUrlLoading: mode="+mode+" action="+action+" url="+url);
        switch (action) {
            case PASSTHRU:
                HttpUtil.sendBinuContext();
                // When a proxy is required the paid prompt replaces the load; DIRECT mode keeps
                // its flag, and other modes switch useProxy on before the WebView loads the page.
                if(BinuWebView.isProxyRequired(mode, binuWebView.useProxy, url)) {
                    binuWebView.showPaidPrompt(url, null);
                    return true;
                } else if(mode == BinuWebView.ProxyMode.DIRECT) {
                    // DIRECT mode leaves the proxy flag untouched
                } else {
                    binuWebView.useProxy = true;
                }
                return false;
            case ALLOWED:
                HttpUtil.sendBinuContext();
                // Under URLPROXY the URL is reloaded through the view's loadUrl and the original
                // navigation is cancelled; other modes let the WebView load it, with resources
                // still passing through processRequest.
                if(mode == BinuWebView.ProxyMode.URLPROXY) {
                    binuWebView.loadUrl(url);
                    return true;
                }

                return false;
            case BLOCKED:
                // A blocked link is dropped without any page change or message.
                return true;
            default:
                return false;
        }
    }

}
