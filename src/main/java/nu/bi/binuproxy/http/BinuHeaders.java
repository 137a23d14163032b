/*
 * Builds the X-Binu header map sent with requests, and reads the flags value back out of X-Binu
 * response headers. buildHeaders adds one-time conditions to the flags. These are the first call
 * in the process and any call made while Http.APP_NET_CHANGE_SENT is false. Each forces session
 * data and clears its trigger, so only that one call gets the extra bit. Session bytes go in
 * X-Binu-Context as Base64, compressed first if large.
 */
package nu.bi.binuproxy.http;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import nu.bi.binuproxy.BinuProxy;
import nu.bi.binuproxy.Util;
import nu.bi.binuproxy.session.SessionManager;

import okhttp3.internal.Version;

public class BinuHeaders
    {
    static final String LOGTAG = "BinuHeaders";
    /**
     * Cleared by the first buildHeaders call, which also adds PURGE_SESSION to that one request.
     */
    static boolean firstRun = true;

    public static final String HDR_DEFAULT_USER_AGENT = Version.userAgent();

    private BinuHeaders() { }

    /**
     * Returns the value of the flags key in a comma-separated key=value header, or of the first
     * part with no '='. Integer.decode accepts hex, so "proto=3, flags=0x10006" gives 0x10006.
     * Null, empty input, no match, or an undecodable value all give 0.
     */
    static int parseFlags(String binuHdr)
        {
        if (binuHdr != null && !binuHdr.isEmpty())
            {
            String[] parts = binuHdr.split(", *");

            for (String part : parts)
                {
                String[] keyVal = part.split(" *= *", 2);
                int kv = keyVal.length;
                if (keyVal[0].equals("flags") || kv == 1)
                    {
                    try
                        {
                        return Integer.decode(keyVal[kv == 1 ? 0 : 1]);
                        }
                    catch (Exception e)
                        {
                        Log.e(LOGTAG, "getBinuHeaderFlags: " + part, e);
                        }
                    // Scanning stops at the first matching part even when its value failed to
                    // decode.
                    break;
                    }
                }
            }
        return 0;
        }

    /**
     * Synchronized because it reads and clears firstRun and Http.APP_NET_CHANGE_SENT, each of
     * which must mark exactly one call.
     */
    static synchronized Map<String, String> buildHeaders(boolean useSession, int flags)
        {
        final int ECHO = 8;
        final int PURGE_SESSION = 0x100;
        final int ADD_HEADERS   = 0x1000;
        if (firstRun)
            {
            firstRun = false;
            useSession = true;
            flags |= PURGE_SESSION;
            }
        if (!Http.APP_NET_CHANGE_SENT)
            {
            Http.APP_NET_CHANGE_SENT = true;
            useSession = true;
            flags |= ADD_HEADERS;
            }
        if (BinuProxy.getSettings().useOptTrace())
            flags |= ECHO;
        if (Http.IMAGE_REQUEST_RESEND)
            useSession = true;
        Map<String, String> map = new HashMap<>();
        byte[] ctx = null;
        if (useSession && SessionManager.getSession() != null)
            {
            ctx = SessionManager.getSession().getBytes();
            // Bits 0x2 and 0x4 are set whenever a session exists, even if compression below fails.
            flags |= 6;
            // Above 1024 bytes the data is compressed and 0x1 is set; if compression throws, the
            // raw bytes are sent and 0x1 stays clear.
            if (ctx.length > 1024)
                {
                try
                    {
                    ctx = Util.compress(ctx);
                    flags |= 1; // indicate compressed session data
                    }
                catch (IOException e)
                    {
                    Log.e(LOGTAG, "getBinuHeaders: session data compression failed", e);
                    }
                }
            }

        // Example: flags 0x206 prints as "flags=0x206" via %#x. The echo field carries the same
        // millisecond clock as t, and auth prints as the text null.
        String binuHdr = String.format(Locale.US,
            "proto=%d, did=%s, appId=%s, flags=%#x, echo=%s, auth=%s, t=%d",
            3, SessionManager.getDeviceId(), BinuProxy.getBinuAppId(),
            flags, System.currentTimeMillis(),
            null,
            System.currentTimeMillis()
        );

        map.put("X-Binu", binuHdr);
        // ctx stays null when a session was requested but SessionManager has none; NO_WRAP keeps
        // the Base64 on one header line.
        if (useSession && ctx != null)
            map.put("X-Binu-Context", Base64.encodeToString(ctx, Base64.NO_WRAP));

        return map;
        }

    public static Map<String, String> getHeaders(boolean useSession)
        {
        return buildHeaders(useSession, 0);
        }
    }
