// Stand-in for the Open Measurement SDK's ad session context: partner, OM script, verification scripts, custom data.
package a.c.a.a.a.d;

import java.util.List;

public final class c {
    public final j a;
    public final String b;
    public final List<String> c;
    public final String d;

    public c(j partner, String omJs, List<String> verificationUrls, String customData) {
        if (partner == null) throw new IllegalArgumentException("Partner is null");
        if (omJs == null || omJs.isEmpty()) throw new IllegalArgumentException("OM SDK JS script content is null or empty");
        if (customData != null && customData.length() > 256) throw new IllegalArgumentException("CustomReferenceData is greater than 256 characters");
        a = partner;
        b = omJs;
        c = verificationUrls;
        d = customData;
    }
}
