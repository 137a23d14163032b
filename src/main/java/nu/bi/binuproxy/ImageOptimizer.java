/*
 * Rewrites an image URL into an image-server URL whose path holds a comma-separated transform of
 * key_value pairs followed by the original URL. init must run first, because optimize reads the
 * display density and the base URL it stores. Transform parameters come from three sources joined
 * in order, later keys overriding earlier ones; pixel sizes are divided by density, and the caller
 * can get the resolved display dimensions back through oDims. A disabled proxy setting makes
 * optimize return null.
 */
package nu.bi.binuproxy;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageOptimizer {

    private static DisplayMetrics displayMetrics;
    private static String baseUrl;

    /**
     * Reads pairs such as "w_300,c_crop;g_north" into w=300, c=crop and g=north; find() skips the
     * commas between pairs.
     */
    private static Pattern paramPattern = Pattern.compile("([\\w]+)\\s*_\\s*([\\w|:.]+)[;]?");

    private ImageOptimizer() { }

    static void init(Context context) {
        displayMetrics = context.getResources().getDisplayMetrics();
        baseUrl = "http://" + BinuProxy.getSettings().mDeployment.mImageServer +context.getResources().getString(R.string.binu_img_optimizer_str);
        Log.v("ImageOptimizer", "init: ["+baseUrl+"]");
    }

    public static String optimize(int desiredWidth, int desiredHeight, String url, @Nullable String optimizeLimit, @Nullable String optimizeOptions, @Nullable HashMap<String, Integer> oDims) {
        // Returns the input unchanged when it already points at the image server, null when
        // settings are disabled, and otherwise the wrapped URL.
        String result = url;
        float density = displayMetrics.density;


        ProxySettings settings = BinuProxy.getSettings();
        if (url.startsWith("http://"+settings.mDeployment.mImageServer)) {
            if(!settings.enabled) {
                return null;
            }
            return url;
        }

        HashMap<String,String> params = new HashMap<>();
        Uri uri = Uri.parse(url);
        String uriOps = uri.getQueryParameter("binuImgOpt");

        // Joined as limit, options, then the URL's binuImgOpt value, so with options "w_200" and
        // binuImgOpt "w_100" the put for w ends as 100.
        String paramText = "";
        if(optimizeLimit != null) {
            paramText += optimizeLimit;
        }
        if(optimizeOptions != null) {
            paramText += ","+optimizeOptions;
        }
        if(uriOps != null) {
            paramText += ","+uriOps;
        }
        Matcher matcher = paramPattern.matcher(paramText.trim());

        while(matcher.find()) {
            String key = matcher.group(1);
            String val = matcher.group(2);
            params.put(key, val);
        }

        // gravity only applies in crop mode
        String cropMode = params.get("c");
        if(cropMode == null || !cropMode.equalsIgnoreCase("crop")) {
            params.remove("g");
        }

        // Desired sizes fill in only when no source gave w or h, and a zero size is left out.
        if(!params.containsKey("w") && !params.containsKey("h")) {
            if (desiredWidth != 0) {
                params.put("w", Integer.toString(desiredWidth));
            }

            if (desiredHeight != 0) {
                params.put("h", Integer.toString(desiredHeight));
            }
        }

        // convert pixel dimensions to density independent ones
        // a value that is no whole number of pixels, such as w_0.5, is passed on as given
        if(params.containsKey("w") && params.get("w").matches("\\d+")) {
            // Integer cast truncates: w 640 at density 1.5 becomes 426.
            params.put("w", Integer.toString((int)(Integer.parseInt(params.get("w"))/density)));
        }

        if(params.containsKey("h") && params.get("h").matches("\\d+")) {
            params.put("h", Integer.toString((int)(Integer.parseInt(params.get("h"))/density)));
        }

        if(!params.containsKey("dw")) {
            params.put("dw", Integer.toString(desiredWidth));
        }

        // dw and dh are never sent to the server; a fractional value scales the desired size, e.g.
        // desiredWidth 800 with dw_0.5 reports 400, and a dw of 0 drops w from the transform.
        if (oDims != null) {
            String dwStr = params.get("dw");
            int dw;
            try {
                dw = Integer.parseInt(dwStr);
            } catch (NumberFormatException ilEx) {
                double d = Double.parseDouble(dwStr);
                dw = (int) (desiredWidth * d);
            }

            oDims.put("dw", dw);

            if(dw == 0) {
                params.remove("w");
            }
        }
        params.remove("dw");

        if(!params.containsKey("dh")) {
            params.put("dh", Integer.toString(desiredHeight));
        }

        if(oDims != null) {
            String dhStr = params.get("dh");
            int dh;
            try {
                dh = Integer.parseInt(dhStr);
            } catch (NumberFormatException ilEx) {
                double d = Double.parseDouble(dhStr);
                dh = (int) (desiredHeight * d);
            }

            oDims.put("dh", dh);
        }
        params.remove("dh");

        // Any source set to exactly "false" skips the rewrite, leaving the original URL.
        if((optimizeLimit==null || !optimizeLimit.equalsIgnoreCase("false")) && (optimizeOptions == null || !optimizeOptions.equalsIgnoreCase("false")) &&(uriOps == null || !uriOps.equalsIgnoreCase("false"))) {
            String transform = "";

            // HashMap order is unspecified, so the order of pairs in the transform can vary.
            Iterator<String> iterator = params.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String val = params.get(key);
                transform += key + "_" + val + ",";
            }

            // With no parameters the transform is "", giving an empty path segment before the
            // original URL.
            if (transform.length() > 1 && transform.charAt(transform.length() - 1) == ',') {
                transform = transform.substring(0, transform.length() - 1);
            }



            // SVG paths always get the fixed "w_1" transform in place of the computed one.
            String output = (uri.getPath().matches(".+\\.(svg)") ? "w_1" : transform);

            // For example a transform "w_320" gives baseUrl + "w_320/" + the original URL.
            result = String.format(baseUrl + "%s/%s", output, url);

            if (uri.getPath().matches(".+\\.(svg)")) {
                result = result.replaceAll("f_webp,", "f_svg,");
            }
        }

        // Checked last, so a disabled setting returns null even after the URL has been built.
        if(!settings.enabled) {
            return null;
        }
        return result;
    }

    public static String optimize(int desiredWidth, int desiredHeight, String url, @Nullable HashMap<String, Integer> oDims) {
        // Same as the full form with no limit or options, so only the URL's own binuImgOpt and the
        // desired sizes shape the transform.
        return optimize(desiredWidth, desiredHeight, url, null, null, oDims);
    }
}
