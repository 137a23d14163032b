package nu.bi.binuproxy;

public enum Deployment {

    PRODUCTION(1, "http://h2opt.service.example", "h2image.service.example", "http://rp.service.example/", "https://dfi.service.example/"),
    SANDBOX(2, "http://h2optsandbox.service.example", "h2imagesandbox.service.example", "http://rp.sandbox.service.example/", "https://dfi.service.example/"),
    SYSTEST(3, "http://proxy.systest.service.example", "image.systest.service.example", "http://rp.systest.service.example/", "https://piwik.systest.service.example/"),
    HTTP2(4, "http://h2optsystest.service.example:443/", "h2imagesystest.service.example", "http://rp.service.example/", "https://dfi.service.example/"),

    PRODUCTION_H2(5, "http://h2opt.service.example", "h2image.service.example", "http://rp.service.example/", "https://dfi.service.example/"),
    SANDBOX_H2(6, "http://h2optsandbox.service.example", "h2imagesandbox.service.example", "http://rp.sandbox.service.example/", "https://dfi.service.example/"),
    SYSTEST_H2(7, "http://h2optsystest.service.example", "h2imagesystest.service.example", "http://rp.systest.service.example/", "https://piwik.systest.service.example/"),

    DEVELOPMENT(8, "https://h2optsandbox.service.example:443", "h2imagesandbox.service.example", "http://rp.sandbox.service.example/", "https://piwik.systest.service.example/"),
    /**
     * The binu.local.proxy and binu.local.piwik properties are read once, when the enum is first
     * initialised; later changes are not seen.
     */
    LOCAL(9, System.getProperty("binu.local.proxy", "http://192.168.56.101"), "h2imagesandbox.service.example", "http://rp.systest.service.example/", System.getProperty("binu.local.piwik", "https://piwik.systest.service.example/"));


    /**
     * Explicit ids from 1 to 9, each distinct, so they do not depend on declaration order as
     * ordinal() would.
     */
    final int deploymentId;

    public final String mProxy;
    public final String mImageServer;
    /**
     * Used as a URL prefix by BinuWebViewClient.getAction and, through its host, to pick which
     * auth requests get credentials.
     */
    public final String mUrlEncoder;
    public final String mPiwikServer;
    /**
     * Every constant gets this same empty array; no constructor argument sets it.
     */
    public final String[] mSecondaryProxies = new String[0];

    Deployment(int deploymentId, String proxy, String imageServer, String urlEncoder, String piwikServer) {
        this.deploymentId = deploymentId;
        this.mProxy = proxy;
        this.mImageServer = imageServer;
        this.mUrlEncoder = urlEncoder;
        this.mPiwikServer = piwikServer;
    }


}
