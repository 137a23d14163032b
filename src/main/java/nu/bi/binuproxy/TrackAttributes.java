/*
 * Gathers the fields of one tracking event through setters that each return the same object for
 * chaining. The constructor seeds four dimensions, and addDimension appends after them. toString
 * renders only the non-null fields and then every dimension.
 */
package nu.bi.binuproxy;

import java.util.ArrayList;

import nu.bi.binuproxy.session.SessionManager;

@SuppressWarnings("unused")
public class TrackAttributes {

    String action;
    String category;
    ArrayList<String> dimensions = new ArrayList<>();
    String name;
    String title;
    String url;
    String value;

    public
    @SuppressWarnings("WeakerAccess")
    TrackAttributes() {
        // Settings must already exist here; the dimensions are, in order, referral, build id and
        // channel from its extras map, then the HNI, and a missing key leaves null at its index.
        final ProxySettings cfg = BinuProxy.getSettings();
        dimensions.add(0, cfg.mExtras.get(ProxySettings.BINU_KEY_REFERRAL));
        dimensions.add(1, cfg.mExtras.get(ProxySettings.BINU_KEY_BUILD_ID));
        dimensions.add(2, cfg.mExtras.get(ProxySettings.BINU_KEY_CHANNEL));
        dimensions.add(3, SessionManager.getHNI());
    }

    public TrackAttributes addDimension(String dimension) {
        // Appending at size() adds to the end, so the first added dimension lands at index 4,
        // after the seeded ones.
        final int i = dimensions.size();
        dimensions.add(i, dimension);
        return this;
    }

    public TrackAttributes setAction(String action) {
        this.action = action;
        return this;
    }

    public TrackAttributes setCategoty(String category) {
        this.category = category;
        return this;
    }

    public TrackAttributes setName(String name) {
        this.name = name;
        return this;
    }

    public TrackAttributes setTitle(String title) {
        this.title = title;
        return this;
    }

    public TrackAttributes setUrl(String url) {
        this.url = url;
        return this;
    }

    public TrackAttributes setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public String toString() {
        String val = "attributes=[";
        if (url != null)
            val += "url=(" + url + ") ";
        if (title != null)
            val += "title=(" + title + ") ";
        if (category != null)
            val += "category=(" + category + ") ";
        if (action != null)
            val += "action=(" + action + ") ";
        if (name != null)
            val += "name=(" + name + ") ";
        if (value != null)
            val += "value=(" + value + ") ";
        final int len = dimensions.size();
        val += "dimensions=[";
        // Example: dimensions r, b, c, h render as dimensions=[r,b,c,h]; a null entry prints as
        // the text null.
        for (int i = 0; i < len; i++) {
            val += (i > 0 ? "," : "") + dimensions.get(i);
        }
        val += "]]";
        return val;
    }
}
