package nu.bi.binuproxy.http;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base of the asynchronous calls: a 2xx response goes to onSuccess, any other to
 * onFailure(call, response), a transport failure to onNetworkingProblem.
 */
public abstract class HttpCall implements Callback<ResponseBody>
    {
    // The URL as given, query included, so that a retry can reuse it
    protected final String mUrl;
    protected final Map<String, String> mHeaders;
    // GET and POST read the response body for onSuccess; PUT and DELETE do not
    private final boolean readBody;

    HttpCall(String url, Map<String, String> headers, boolean readBody)
        {
        mUrl = url;
        mHeaders = headers == null ? new HashMap<String, String>() : new HashMap<>(headers);
        this.readBody = readBody;
        }

    @Override
    public final void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
        {
        if (!response.isSuccessful())
            {
            onFailure(call, response);
            return;
            }
        ResponseBody body = response.body();
        String text = null;
        try
            {
            if (readBody && body != null)
                text = body.string();
            }
        catch (IOException e)
            {
            onNetworkingProblem(call.request().body(), e);
            return;
            }
        finally
            {
            if (body != null)
                body.close();
            }
        onSuccess(response, text);
        }

    @Override
    public final void onFailure(Call<ResponseBody> call, Throwable t)
        {
        onNetworkingProblem(call.request().body(), t);
        }

    protected void onSuccess(Response<ResponseBody> response, String body)
        {
        Log.v(Http.LOGTAG, "onSuccess: " + (response == null ? mUrl : response.code() + " " + mUrl));
        }

    protected void onFailure(Call<ResponseBody> call, Response<ResponseBody> response)
        {
        Log.e(Http.LOGTAG, "onFailure: " + response.code() + " " + response.message() + " " + mUrl);
        }

    protected void onNetworkingProblem(RequestBody body, Throwable t)
        {
        Log.e(Http.LOGTAG, "onNetworkingProblem: " + mUrl, t);
        }
    }
