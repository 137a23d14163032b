/*
 * Names the apps a share can go to, each holding a package name, an intent action and an optional
 * extra string.
 */
package nu.bi.binuproxy;

import android.content.Intent;

enum ShareTarget {
    WHATSAPP(
            "com.whatsapp",
            Intent.ACTION_VIEW,
            "null"
            ),
    FB(
            "com.facebook.katana",
            Intent.ACTION_VIEW,
            null
    ),
    TWITTER(
            "com.twitter.android",
            Intent.ACTION_VIEW,
            null
    );

    /** Package name e.g. "com.facebook.katana" */
    final String packageName;
    /** Action constant (e.g. Intent.ACTION_VIEW) */
    final String action;
    /** Optional extra, may be null */
    private final String extra;

    /**
     * The only mutable field, and the constructor leaves it null until something assigns it.
     */
    String label;

    ShareTarget(String packageName, String action, String extra)
    {
        this.packageName = packageName;
        this.action = action;
        this.extra = extra;
    }
}
