/*
 * Holds one promotion ad: a file name, an action string and an optional adbutler placement, plus a
 * base URL for asset files.
 */
package com.lordera.radioapp.models;

import com.sparklit.adbutler.Placement;

public class PromotionAd {
    public static String BASE_URL_ASSET = "file:///android_asset/";
    public String baseUrl;
    public String fileName;
    public String action;
    public Placement placement;

    public PromotionAd(boolean isAssets, String fileName, String action) {
        // Only asset-backed ads get a base URL; otherwise baseUrl stays null.
        if (isAssets) baseUrl = BASE_URL_ASSET;
        this.fileName = fileName;
        this.action = action;

    }

    public PromotionAd(boolean isAssets, String fileName, String action, Placement placement) {
        if (isAssets) baseUrl = BASE_URL_ASSET;
        this.fileName = fileName;
        this.action = action;
        this.placement = placement;
    }
}
