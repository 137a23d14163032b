/*
 * Sends a PUT with a body through Http.retrofit from the constructor, so Http.init must run first.
 * A 500 with reason EAGAIN and X-Binu flag 0x10000 causes a resend of the same body with new
 * X-Binu headers that carry session data. The resend's success is forwarded to this object, and
 * non-500 failures go to HttpCall.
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
import retrofit2.http.PUT;
import retrofit2.http.Url;

public abstract class HttpPut extends HttpCall
    {
    /**
     * Kept so a resend can send the same body.
     */
    private RequestBody body;
    private String accept;

    public HttpPut(String url, String contentTypes, Map<String, String> headers, RequestBody body)
        {
        super(url, headers, false);
        accept = contentTypes == null ? "*/*" : contentTypes;
        this.body = body;
        Service service = Http.retrofit.create(Service.class);
        Call<ResponseBody> call = service.put(url, contentTypes, mHeaders, body);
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
                // Old X-Binu values are removed so putAll below cannot bring them back.
                mHeaders.remove("X-Binu");
                mHeaders.remove("X-Binu-Context");
                // Example: response flags 0x10000 give retry flags 0x10006 when a session exists.
                Map<String, String> hdrs = BinuHeaders.buildHeaders(true, (flags & 0x20000) | flags);
                hdrs.putAll(mHeaders);
                // Its onSuccess forwards to this object; its onFailure can trigger further
                // resends.
                new HttpPut(mUrl, accept, hdrs, body)
                    {
                    @Override
                    protected final void onSuccess(Response<ResponseBody> response, String body)
                        {
                        HttpPut.this.onSuccess(response, body);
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
        @PUT
        Call<ResponseBody> put(@Url String url, @Header("Accept") String contentTypes,
            @HeaderMap Map<String, String> headers, @Body RequestBody body);
        }
    }
