package nu.bi.binuproxy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import nu.bi.binuproxy.http.BinuHeaders;
import nu.bi.binuproxy.http.Http;
import nu.bi.binuproxy.http.HttpBinuGet;
import nu.bi.binuproxy.session.SessionManager;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class BinuWebView extends WebView {

  public enum ProxyMode {
    // Route URLs through the Binu URL encoder
    URLPROXY,
    // Set the system proxy to the Binu proxy
    NATIVE,
    INAPP,
    // Open pages with the in-app browser
    EXTERNAL,
    // No proxy
    DIRECT
  }


  public enum ContentMode {
    FULL,
    LIMITED
  }

  protected ProxyMode mProxyMode;
  protected ContentMode mContentMode;

  // Access control list
  protected ArrayList<Pattern> mACL;
  protected Context mContext;

  protected String mUrl;

  protected boolean mIsBinuInternal = false;
  protected boolean mIsBinuInternalDefined = false;

  // When false, the paid content prompt is skipped
  boolean useProxy = true;

  public BinuWebView(Context context) {
    super(context);
    mContext = context;

    // set default values
    mProxyMode = ProxyMode.INAPP;
    mContentMode = ContentMode.LIMITED;
    mACL = null;

    if (this.isInEditMode()) {
      return;
    }
    initWebView();
  }

  public BinuWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;

    // set default values
    mProxyMode = ProxyMode.INAPP;
    mContentMode = ContentMode.LIMITED;
    mACL = null;

    if (this.isInEditMode()) {
      return;
    }
    initWebView();
  }


  private void initWebView() {
    WebSettings webSettings = this.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setDefaultTextEncodingName("utf-8");

    StringBuilder userAgent = new StringBuilder();
    userAgent.append("%s binu");
    userAgent.append("/%d");
    userAgent.append(" (%s)");

    String binuUA = String.format(Locale.US, userAgent.toString(),
        webSettings.getUserAgentString(),
        BinuProxy.getBinuAppId(),
        SessionManager.getDeviceId());

    webSettings.setUserAgentString(binuUA);
    // publish the webviewbridge
    addJavascriptInterface(new WebViewBridge(this, mContext), "binu");

    setWebViewClient(new BinuWebViewClient());
  }

  @SuppressWarnings("unchecked")
  private boolean setWebviewProxy(String host, int port, String exclusionList) {
    // Android versions prior to Lollipop does not support exclusion lists for web browsers

    String exclusionList_ = exclusionList;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      exclusionList_ = null;
    }

    Context applicationContext = getContext().getApplicationContext();
    try {
      // Get the default Application class name
      String appClassName = applicationContext.getApplicationInfo().className;
      if (appClassName == null) {
        appClassName = "android.app.Application";
      }

      Class clazz = Class.forName(appClassName);
      Field field = clazz.getField("mLoadedApk");
      field.setAccessible(true);
      Object loadedApk = field.get(applicationContext);
      // Retrieve receivers using loadedApk
      clazz = Class.forName("android.app.LoadedApk");
      field = clazz.getDeclaredField("mReceivers");
      field.setAccessible(true);

      /*
       * mReceivers maps each context to an ArrayMap whose keys are the registered receivers.
       */

      // Locate the ProxyChangeListener amongst all of the context receivers
      Map<Object, Map<Object, Object>> receivers = (ArrayMap) field.get(loadedApk);
      for (Map<Object, Object> contextReceivers : receivers.values()) {
        for (Object receiver : contextReceivers.keySet()) {
          Class receiverClass = receiver.getClass();
          Field[] fields = receiverClass.getDeclaredFields();
          if (receiverClass.getName().contains("ProxyChangeListener")
              || ((fields != null) && (fields.length > 0) && (fields[0].getType().getName().endsWith("ProxyChangeListener")))) {
            Method onReceiveMethod = receiverClass.getDeclaredMethod("onReceive", Context.class, Intent.class);
            Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
            Bundle bundle = new Bundle();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              ProxyInfo proxyInfo;
              List<String> excl = new ArrayList<String>();
              if (exclusionList_ != null) {
                excl.add(exclusionList_);
              }
              proxyInfo = ProxyInfo.buildDirectProxy(host,
                  port,
                  excl);
              bundle.putParcelable("android.intent.extra.PROXY_INFO", proxyInfo);
            }
            intent.putExtras(bundle);
            onReceiveMethod.invoke(receiver, applicationContext, intent);
            return true;
          }
        }
      }
    } catch (Exception e) {
      Log.e("BinuWebView", "setWebviewProxy: ", e);
      return false;
    }
    return false;
  }

  final static boolean isProxyRequired(final ProxyMode mode, final boolean useProxy, final String url) {
    return (((mode == ProxyMode.DIRECT)
        || (mode == ProxyMode.EXTERNAL))
        && ((BinuProxy.FREE_STATUS == BinuProxy.FreeStatus.FREE)
        || BinuProxy.getSettings().isAlwaysFree())
        && (!BinuProxy.isFreeDomain(url))
        && useProxy);
  }

  final void showPaidPrompt(final String url, final Map<String, String> extraHeaders) {
    final Context context = getContext();
    final DialogInterface.OnClickListener positiveCallback = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        /* URL is not free and user has clicked through warning, allow loading of the page */
        useProxy = false;
        if (mProxyMode == ProxyMode.EXTERNAL) {
          Util.showInAppBrowser(context, url);
        } else {
          final Map<String, String> headers = BinuHeaders.getHeaders(true);
          if (extraHeaders != null) {
            headers.putAll(extraHeaders);
          }
          BinuWebView.super.loadUrl(url, headers);
        }
      }
    };

    DialogInterface.OnClickListener negativeCallback = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        /* URL is not free but user isn't interested to continue */
        useProxy = true;
        dialog.dismiss();
      }
    };

    // URL is not free
    Util.paidAlertDialog(getContext(), url, positiveCallback, negativeCallback);
    // Reset state: until the user continues, later paid pages ask again
    useProxy = true;
  }


  public void loadBinu(final String url) {
    new HttpBinuGet(url) {
      @Override
      protected void onSuccess(Response<ResponseBody> response, final String body) {
        super.onSuccess(response, body);
        post(new Runnable() {
          @Override
          public void run() {
            loadDataWithBaseURL(url, body, "text/html", "utf-8", null);
          }
        });
      }
    };
  }

  @Override
  public void loadUrl(String url) {
    loadUrl(url, null);
  }

  @Override
  public void loadUrl(@NonNull String url, Map<String, String> extraHeaders) {
    if (isProxyRequired(mProxyMode, useProxy, url)) {
      showPaidPrompt(url, extraHeaders);
    } else {
      if (mProxyMode == ProxyMode.EXTERNAL) {
        Util.showInAppBrowser(getContext(), url);
      } else {
        // set value to default for next time unless in direct mode, can be reset by showPaidPrompt
        if (mProxyMode != ProxyMode.DIRECT) {
          useProxy = true;
        }

        final Map<String, String> headers = BinuHeaders.getHeaders(true);
        if (extraHeaders != null) {
          headers.putAll(extraHeaders);
        }
        // Preprocess the incoming URL
        if (mProxyMode == ProxyMode.URLPROXY) {
          // Add proxy details
          StringBuilder proxyURL = new StringBuilder();
          proxyURL.append(BinuProxy.getSettings().mDeployment.mUrlEncoder);
          // 1 == PIRT version
          proxyURL.append("1/");
          // Include content type
          proxyURL.append(mContentMode.toString().substring(0, 1));
          proxyURL.append("/");
          // Binu App UID
          proxyURL.append("BINU/");
          proxyURL.append(BinuProxy.getBinuAppId());
          proxyURL.append("/");
          // device id
          proxyURL.append(SessionManager.getDeviceId());
          proxyURL.append("/");
          // add original url
          proxyURL.append(url);

          url = proxyURL.toString();
        }
        super.loadUrl(url, headers);
      }
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (canGoBack()) {
        goBack();
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  public void setACL(@NonNull ArrayList<Pattern> acl) {
    mACL = acl;
  }

  /**
   * Set whether the content is Binu internal
   *
   * @param enable True if the content is Binu internal
   */
  public void setBinuInternal(boolean enable) {
    mIsBinuInternal = enable;
    mIsBinuInternalDefined = true;
  }

  public void setContentMode(@NonNull ContentMode contentMode) {
    mContentMode = contentMode;
  }

  public void setProgressBar(@NonNull ProgressBar progressBar) {
    setWebChromeClient(new ProgressChromeClient(progressBar));
  }

  /**
   * Set the proxy used by the WebView
   *
   * @param mode         The proxy mode to use
   * @param exclusionList Exclusion list for WebView (e.g. .my.domain.com)
   */
  public boolean setProxyMode(@NonNull ProxyMode mode, @Nullable String exclusionList) {
    mProxyMode = mode;

    if (mode == ProxyMode.NATIVE) {
      InetSocketAddress proxy = Http.getProxySocketAddress();
      String proxyHostName = proxy.getHostString();
      int proxyPort = proxy.getPort();

      System.setProperty("http.proxyHost", proxyHostName);
      System.setProperty("http.proxyPort", Integer.toString(proxyPort));

      System.setProperty("https.proxyHost", proxyHostName);
      System.setProperty("https.proxyPort", Integer.toString(proxyPort));

      if (exclusionList != null) {
        System.setProperty("http.nonProxyHosts", exclusionList);
        System.setProperty("https.nonProxyHosts", exclusionList);
      }
    } else {
      // clear proxy values
      System.clearProperty("http.proxyHost");
      System.clearProperty("http.proxyPort");
      System.clearProperty("https.proxyHost");
      System.clearProperty("https.proxyPort");
    }
    // Set the WebView in the right mode
    String hostName = System.getProperty("http.proxyHost");
    int hostPort = Util.getIntValue(System.getProperty("http.proxyPort"), 80);

    return setWebviewProxy(hostName, hostPort, exclusionList);
  }
}
