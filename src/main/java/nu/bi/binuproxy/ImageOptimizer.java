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

    private static Pattern paramPattern = Pattern.compile("([\\w]+)\\s*_\\s*([\\w|:.]+)[;]?");

    private ImageOptimizer() { }

    static void init(Context context) {
        displayMetrics = context.getResources().getDisplayMetrics();
        baseUrl = "http://" + BinuProxy.getSettings().mDeployment.mImageServer +context.getResources().getString(R.string.binu_img_optimizer_str);
        Log.v("ImageOptimizer", "init: ["+baseUrl+"]");
    }

    public static String optimize(int desiredWidth, int desiredHeight, String url, @Nullable String optimizeLimit, @Nullable String optimizeOptions, @Nullable HashMap<String, Integer> oDims) {
        String result = url;
        float density = displayMetrics.density;


        ProxySettings settings = BinuProxy.getSettings();
        if (url.startsWith("http://"+settings.mDeployment.mImageServer)) {
            if(!settings.enabled) {
                return null;
            }
            return url;
        }

        HashMap<String,String> tmp = new HashMap<>();
        Uri uri = Uri.parse(url);
        String uriOps = uri.getQueryParameter("binuImgOpt");

        String prms = "";
        if(optimizeLimit != null) {
            prms += optimizeLimit;
        }
        if(optimizeOptions != null) {
            prms += ","+optimizeOptions;
        }
        if(uriOps != null) {
            prms += ","+uriOps;
        }
        Matcher matcher = paramPattern.matcher(prms.trim());

        while(matcher.find()) {
            String key = matcher.group(1);
            String val = matcher.group(2);
            tmp.put(key, val);
        }

        // gravity only applies in crop mode
        String cnt = tmp.get("c");
        if(cnt == null || !cnt.equalsIgnoreCase("crop")) {
            tmp.remove("g");
        }

        if(!tmp.containsKey("w") && !tmp.containsKey("h")) {
            if (desiredWidth != 0) {
                tmp.put("w", Integer.toString(desiredWidth));
            }

            if (desiredHeight != 0) {
                tmp.put("h", Integer.toString(desiredHeight));
            }
        }

        // convert pixel dimensions to density independent ones
        // a value that is no whole number of pixels, such as w_0.5, is passed on as given
        if(tmp.containsKey("w") && tmp.get("w").matches("\\d+")) {
            tmp.put("w", Integer.toString((int)(Integer.parseInt(tmp.get("w"))/density)));
        }

        if(tmp.containsKey("h") && tmp.get("h").matches("\\d+")) {
            tmp.put("h", Integer.toString((int)(Integer.parseInt(tmp.get("h"))/density)));
        }

        if(!tmp.containsKey("dw")) {
            tmp.put("dw", Integer.toString(desiredWidth));
        }

        if (oDims != null) {
            String dwStr = tmp.get("dw");
            int dw;
            try {
                dw = Integer.parseInt(dwStr);
            } catch (NumberFormatException ilEx) {
                double d = Double.parseDouble(dwStr);
                dw = (int) (desiredWidth * d);
            }

            oDims.put("dw", dw);

            if(dw == 0) {
                tmp.remove("w");
            }
        }
        tmp.remove("dw");

        if(!tmp.containsKey("dh")) {
            tmp.put("dh", Integer.toString(desiredHeight));
        }

        if(oDims != null) {
            String dhStr = tmp.get("dh");
            int dh;
            try {
                dh = Integer.parseInt(dhStr);
            } catch (NumberFormatException ilEx) {
                double d = Double.parseDouble(dhStr);
                dh = (int) (desiredHeight * d);
            }

            oDims.put("dh", dh);
        }
        tmp.remove("dh");

        if((optimizeLimit==null || !optimizeLimit.equalsIgnoreCase("false")) && (optimizeOptions == null || !optimizeOptions.equalsIgnoreCase("false")) &&(uriOps == null || !uriOps.equalsIgnoreCase("false"))) {
            String tfmt = "";

            Iterator<String> iterator = tmp.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String val = tmp.get(key);
                tfmt += key + "_" + val + ",";
            }

            if (tfmt.length() > 1 && tfmt.charAt(tfmt.length() - 1) == ',') {
                tfmt = tfmt.substring(0, tfmt.length() - 1);
            }



            String output = (uri.getPath().matches(".+\\.(svg)") ? "w_1" : tfmt);

            result = String.format(baseUrl + "%s/%s", output, url);

            if (uri.getPath().matches(".+\\.(svg)")) {
                result = result.replaceAll("f_webp,", "f_svg,");
            }
        }

        if(!settings.enabled) {
            return null;
        }
        return result;
    }

    public static String optimize(int desiredWidth, int desiredHeight, String url, @Nullable HashMap<String, Integer> oDims) {
        return optimize(desiredWidth, desiredHeight, url, null, null, oDims);
    }
}
