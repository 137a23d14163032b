/*
 * Issues a GET through Http.retrofit from the constructor, splitting the URL into a bare path and
 * a query-parameter map. If Http is not initialized, nothing is sent. A 500 with reason EAGAIN and
 * flag 0x10000 in the X-Binu response header is retried with rebuilt X-Binu headers that include
 * session data. The retry's success is delivered to this object, and non-500 failures go to
 * HttpCall.
 */
package nu.bi.binuproxy.http;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * class to GET info from server
 */
public abstract class HttpGet extends HttpCall {
    private String accept;

    /**
     * constructor
     * @param url resource url
     * @param contentTypes accepts contentType
     * @param headers map of headers
     */
    public HttpGet(String url, String contentTypes, Map<String, String> headers) {
        super(url, headers, true);
        accept = contentTypes == null ? "*/*" : contentTypes;
        // Without an initialized Http nothing is enqueued.
        if (!Http.isInitialized()) {
            return;
        }

        // normalizeScheme lower-cases the scheme before the query is read.
        Uri uri = Uri.parse(url).normalizeScheme();
        Map<String, String> params = new HashMap<>();
        // getQueryParameter returns the first value, so "a=1&a=2" yields a=1.
        for (String paramName : uri.getQueryParameterNames()) {
            params.put(paramName, uri.getQueryParameter(paramName));
        }
        // strip the query string; its parameters are passed separately
        url = url.replaceAll("\\?.*", "");

        Service service = Http.retrofit.create(Service.class);
        Call<ResponseBody> call = service.get(url, accept, mHeaders, params);
        call.enqueue(this);
    }

    @Override
    protected void onFailure(Call<ResponseBody> call, Response<ResponseBody> response) {
        int flags = BinuHeaders.parseFlags(response.headers().get("X-Binu"));
        String reason = response.message();
        int code = response.code();
        Http.ErrorReason rc = Http.parseReasonCode(reason);
        if (code == 500)
            {
            if (rc == Http.ErrorReason.EAGAIN && (flags & 0x10000) == 0x10000)
                {
                // Old X-Binu values are removed first so the copy below cannot overwrite the new
                // ones.
                mHeaders.remove("X-Binu");
                mHeaders.remove("X-Binu-Context");
                Map<String, String> hdrs = BinuHeaders.buildHeaders(true, (flags & 0x20000) | flags);
                for (String key : mHeaders.keySet())
                    hdrs.put(key, mHeaders.get(key));
                // Resent with the stored URL and Accept; its own onFailure can resend again.
                new HttpGet(mUrl, accept, hdrs)
                    {
                    @Override
                    protected final void onSuccess(Response<ResponseBody> response, String body)
                        {
                        HttpGet.this.onSuccess(response, body);
                        }
                    };
                }
            }
        else
            {
            super.onFailure(call, response);
            }
        }

    interface Service
        {
        @GET
        Call<ResponseBody> get(@Url String url, @Header("Accept") String contentTypes,
            @HeaderMap Map<String, String> headers, @QueryMap Map<String, String> parameters);
        }
    }
