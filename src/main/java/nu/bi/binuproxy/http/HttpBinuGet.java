/*
 * Sends a GET that accepts application/xml and carries X-Binu headers built when the object is
 * constructed. It turns server error replies into display text. The text comes from two format
 * strings, taken from Http by default or passed in, each filled with one value. Network errors
 * also report through onSuccess, with a null response.
 */
package nu.bi.binuproxy.http;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * GET for application/xml. Server errors other than a flagged EAGAIN are turned into formatted
 * error text and delivered through onSuccess, not onFailure.
 */
public abstract class HttpBinuGet extends HttpGet
    {
    /**
     * Its string form becomes the Accept header.
     */
    private static final MediaType mediaType = MediaType.parse("application/xml");
    private int headerFlags = 0;
    private final String errorFormat;
    private final String restrictedFormat;

    /**
     * Sends no session data unless buildHeaders forces it. The templates are copied from Http
     * here, so Http.init must already have run or both formats are null.
     */
    public HttpBinuGet(String url)
        {
        super(url, mediaType.toString(), BinuHeaders.getHeaders(false));
        errorFormat = Http.netErrorText;
        restrictedFormat = Http.restrictedErrorText;
        }

    /**
     * headerFlags goes straight into buildHeaders; sendSessionData chooses whether session context
     * is attached.
     */
    public HttpBinuGet(String url, boolean sendSessionData, int headerFlags,
        String errorFormat, String restrictedFormat)
        {
        super(url, mediaType.toString(), BinuHeaders.buildHeaders(sendSessionData, headerFlags));
        this.headerFlags = headerFlags;
        this.errorFormat = errorFormat;
        this.restrictedFormat = restrictedFormat;
        }

    @Override
    protected void onFailure(Call<ResponseBody> call, Response<ResponseBody> response)
        {
        String reason = response.message();
        int code = response.code();
        Http.ErrorReason errorReason = Http.parseReasonCode(reason);

        // A 500 EAGAIN with the server's retry flag 0x10000 goes to HttpGet.onFailure, which
        // retries. All other 500s are rendered here.
        if (code == 500 && (errorReason != Http.ErrorReason.EAGAIN
            || (BinuHeaders.parseFlags(response.headers().get("X-Binu")) & 0x10000) != 0x10000))
            {
            // Example: reason "eperm" fills the restricted format with the raw phrase, and
            // "etimedout" fills the error format with "ETIMEDOUT"; an unknown phrase is inserted
            // as received.
            String errMsg;
            switch (errorReason)
                {
                case EPERM:
                case ENOSPC:
                    errMsg = String.format(restrictedFormat, response.message());
                    break;

                default:
                    errMsg = String.format(errorFormat,
                        errorReason == Http.ErrorReason.UNKNOWN ? response.message() :
                            errorReason.toString());
                    break;
                }
            onSuccess(response, errMsg);
            }
        else
            {
            // Non-500 replies and retryable EAGAINs go to HttpGet, which resends with fresh
            // headers.
            super.onFailure(call, response);
            }
        }

    @Override
    protected void onNetworkingProblem(RequestBody body, Throwable t)
        {
        // Network failures have no response, so null is passed.
        onSuccess(null, String.format(errorFormat, "Network Error"));
        }

    @Override
    protected void onSuccess(Response<ResponseBody> response, String body)
        {
        super.onSuccess(response, body);
        // Guards against the null response sent by onNetworkingProblem.
        if (response != null)
            BinuHeaders.parseFlags(response.headers().get("X-Binu"));
        }
    }
