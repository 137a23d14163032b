/*
 * Sends a POST with a body through Http.retrofit from the constructor, which needs Http.init to
 * have run. On a 500 whose reason is EAGAIN and whose X-Binu response flags include 0x10000, it
 * resends the same body. The resend has rebuilt X-Binu headers carrying session data, and its
 * success is routed back here. Non-500 failures go to HttpCall.
 */
package nu.bi.binuproxy.http;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

public abstract class HttpPost extends HttpCall
    {
    /**
     * Kept for resends.
     */
    private RequestBody body;
    private String accept;

    public HttpPost(String path, String contentTypes, Map<String, String> headers, RequestBody body)
        {
        super(path, headers, true);
        accept = contentTypes == null ? "*/*" : contentTypes;
        this.body = body;
        Service service = Http.retrofit.create(Service.class);
        Call<ResponseBody> call = service.post(path, contentTypes, mHeaders, body);
        call.enqueue(this);
        }

    @Override
    protected void onFailure(Call<ResponseBody> call, Response<ResponseBody> response)
        {
        int flags = BinuHeaders.parseFlags(response.headers().get("X-Binu"));
        String reason = response.message();
        int code = response.code();
        Http.ErrorReason rc = Http.parseReasonCode(reason);
        if (code == 500)
            {
            if (rc == Http.ErrorReason.EAGAIN && (flags & 0x10000) == 0x10000)
                {
                mHeaders.remove("X-Binu");
                mHeaders.remove("X-Binu-Context");
                // The server's flags are echoed back; bits 0x6 are added when a session exists.
                Map<String, String> hdrs = BinuHeaders.buildHeaders(true, (flags & 0x20000) | flags);
                hdrs.putAll(mHeaders);
                // The resend's onFailure repeats this check, so repeated EAGAIN replies keep
                // resending.
                new HttpPost(mUrl, accept, hdrs, body)
                    {
                    @Override
                    protected final void onSuccess(Response<ResponseBody> response, String body)
                        {
                        HttpPost.this.onSuccess(response, body);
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
        @POST
        Call<ResponseBody> post(@Url String url, @Header("Accept") String contentTypes,
            @HeaderMap Map<String, String> headers, @Body RequestBody body);
        }
    }
