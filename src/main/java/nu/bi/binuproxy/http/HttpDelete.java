/*
 * Sends a DELETE with a body through Http.retrofit from the constructor, so Http.init must have
 * run. A 500 with reason EAGAIN and flag 0x10000 in the response's X-Binu header triggers a
 * resend. The resend carries new X-Binu headers with session data and reports its success back to
 * this object. Non-500 failures go to HttpCall.
 */
package nu.bi.binuproxy.http;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.HTTP;
import retrofit2.http.HeaderMap;
import retrofit2.http.Path;

public abstract class HttpDelete extends HttpCall
    {
    /**
     * Kept so a resend carries the same body.
     */
    private RequestBody body;

    public HttpDelete(String resourcePath, Map<String, String> headers, RequestBody body)
        {
        super(resourcePath, headers, false);
        this.body = body;
        Service service = Http.retrofit.create(Service.class);
        Call<ResponseBody> call = service.delete(resourcePath, mHeaders, body);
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
                // Old X-Binu values are dropped so only freshly built ones are sent.
                mHeaders.remove("X-Binu");
                mHeaders.remove("X-Binu-Context");
                // The server's flags are sent back with session bits added; e.g. 0x10000 becomes
                // 0x10006 when a session exists.
                Map<String, String> hdrs = BinuHeaders.buildHeaders(true, (flags & 0x20000) | flags);
                hdrs.putAll(mHeaders);
                // The resend uses this same onFailure logic, so another retryable EAGAIN resends
                // again.
                new HttpDelete(mUrl, hdrs, body)
                    {
                    @Override
                    protected final void onSuccess(Response<ResponseBody> response, String body)
                        {
                        HttpDelete.this.onSuccess(response, body);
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
        @HTTP(method = "DELETE", path = "{path}", hasBody = true)
        Call<ResponseBody> delete(@Path(value="path", encoded=true) String path,
            @HeaderMap Map<String, String> headers, @Body RequestBody body);
        }
    }
