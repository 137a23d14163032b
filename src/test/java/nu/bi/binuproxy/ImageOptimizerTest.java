/*
 * Checks the image server URLs that ImageOptimizer.optimize builds at hdpi, where the density is
 * 1.5. A URL is the image server's /optimize/ path, a comma-joined option segment, then the
 * original image URL. When a map is passed, it receives the displayed width and height as dw and
 * dh.
 */
package nu.bi.binuproxy;

import static org.junit.Assert.assertEquals;

import com.lordera.radioapp.activities.AppHost;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ImageOptimizerTest {

    @Test
    @Config(qualifiers = "hdpi")
    public void imageServerUrlsFollowSizeOptionsAndQuery() throws Exception {
        AppHost.start(null);
        String server = "http://" + Deployment.LOCAL.mImageServer + "/optimize/";
        HashMap<String, Integer> dims = new HashMap<>();
        String jpg = "http://x.example/a.jpg";
        // 300 × 150 requested becomes w_200,h_100, since 300 / 1.5 = 200 and 150 / 1.5 = 100. dims
        // keeps the unscaled 300 and 150.
        assertEquals(server + "w_200,h_100/" + jpg, ImageOptimizer.optimize(300, 150, jpg, dims));
        assertEquals(300, (int) dims.get("dw"));
        assertEquals(150, (int) dims.get("dh"));
        // c_crop;g_north from binuImgOpt leads the segment, and the query stays on the URL. In the
        // next case, g_north alone adds nothing to the segment.
        assertEquals(server + "c_crop,g_north,w_200,h_100/" + jpg + "?binuImgOpt=c_crop;g_north",
                ImageOptimizer.optimize(300, 150, jpg + "?binuImgOpt=c_crop;g_north", null));
        assertEquals(server + "w_200,h_100/" + jpg + "?binuImgOpt=g_north",
                ImageOptimizer.optimize(300, 150, jpg + "?binuImgOpt=g_north", null));
        // An svg gets only w_1. binuImgOpt=false returns the URL unchanged.
        assertEquals(server + "w_1/http://x.example/a.svg", ImageOptimizer.optimize(300, 150, "http://x.example/a.svg", null));
        assertEquals(jpg + "?binuImgOpt=false", ImageOptimizer.optimize(300, 150, jpg + "?binuImgOpt=false", null));
        // An explicit w_90 is scaled to w_60 (90 / 1.5), and dw_120 is recorded as given.
        assertEquals(server + "w_60/" + jpg, ImageOptimizer.optimize(300, 150, jpg, "w_90", "dw_120", dims));
        assertEquals(120, (int) dims.get("dw"));
        // Fractional dw and dh scale the request: 600 × 0.5 = 300 and 400 × 0.25 = 100.
        ImageOptimizer.optimize(600, 400, jpg + "?binuImgOpt=dw_0.5;dh_0.25", dims);
        assertEquals(300, (int) dims.get("dw"));
        assertEquals(100, (int) dims.get("dh"));
        // A fractional w_0.5 is kept unscaled. A URL already on the image server is returned as
        // is.
        assertEquals(server + "w_0.5/" + jpg, ImageOptimizer.optimize(300, 150, jpg, "w_0.5", null, null));
        assertEquals(server + "w_1/" + jpg, ImageOptimizer.optimize(300, 150, server + "w_1/" + jpg, null));
    }
}
