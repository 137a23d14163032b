/*
 * Tests the static helpers in Util: compression readable as gzip, JSON encoding of strings and
 * lists, host extraction, fallback values, and domain patterns built from wildcards.
 */
package nu.bi.binuproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void compressGunzipsBack() throws Exception {
        byte[] data = "session data session data session data".getBytes("UTF-8");
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Util.compress(data)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64];
        // GZIPInputStream.read returns -1 at end of stream, which ends the copy.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    public void jsonEncodeQuotesStringsAndJoinsLists() {
        // The quote inside the string is escaped, and the whole string is wrapped in quotes.
        assertEquals("\"a\\\"b\"", Util.jsonEncode("a\"b"));
        // List entries are joined as given: "1" comes out as the bare number, and an entry already
        // encoded is not quoted again. Entries must therefore already be JSON.
        assertEquals("[1,\"a\"]", Util.jsonEncode(Arrays.asList("1", Util.jsonEncode("a"))));
        assertEquals("[]", Util.jsonEncode(new ArrayList<String>()));
    }

    @Test
    public void getDomainOfABadUrlIsEmpty() {
        // A string that does not parse as a URL yields "" instead of an exception.
        assertEquals("", Util.getDomain("not a url"));
        assertEquals("www.x.org", Util.getDomain("http://www.x.org/a?b=c"));
    }

    @Test
    public void valueHelpersFallBackOnlyWhenTheValueIsMissing() {
        assertEquals(7, Util.getIntValue("7", -1));
        assertEquals(-1, Util.getIntValue("seven", -1));
        assertEquals(-1, Util.getIntValue(null, -1));
        java.util.Map<String, String> map = new java.util.HashMap<>();
        map.put("present", null);
        // A key that is present with a null value returns null. The default is used only for an
        // absent key.
        assertEquals(null, Util.getOrDefault(map, "present", "d"));
        assertEquals("d", Util.getOrDefault(map, "absent", "d"));
        assertEquals("d", Util.defaultIfNull(null, "d"));
    }

    @Test
    public void domainPatternsMatchWholeHostsBelowTheWildcard() {
        // "*.x.org" matches case-insensitively. It treats the dot literally, so "xyorg" fails. It
        // matches only whole hosts ending in .x.org, so a longer suffix fails.
        ArrayList<Pattern> patterns = Util.compileDomainPatterns(new String[]{"*.x.org"});
        assertTrue(patterns.get(0).matcher("www.X.org").matches());
        assertFalse(patterns.get(0).matcher("www.xyorg").matches());
        assertFalse(patterns.get(0).matcher("www.x.org.evil.com").matches());
    }
}
