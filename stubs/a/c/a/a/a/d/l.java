// Stand-in for the Open Measurement SDK's ad session: ad view, friendly obstructions, start/finish state.
package a.c.a.a.a.d;

import a.c.a.a.a.a.a;
import android.view.View;
import java.util.LinkedHashMap;
import java.util.Map;

public final class l {
    public final c d;
    /**
     * Events only go into this list and the log here. The OM SDK instead sends them to its
     * measurement script running in a web view.
     */
    public final e e = new e();
    public final Map<View, g> b = new LinkedHashMap<>();
    public View c;
    public boolean f;
    public boolean h;

    private l(c context) {
        d = context;
    }

    public static l a(c context) {
        if (!a.b()) throw new IllegalStateException("Method called before OM SDK activation");
        return new l(context);
    }

    public void a(View adView) {
        if (h) throw new IllegalStateException("AdSession is finished");
        c = adView;
    }

    public void a(View view, g purpose, String description) {
        if (view == null) throw new IllegalArgumentException("FriendlyObstruction is null");
        if (description != null && description.length() > 50) throw new IllegalArgumentException("FriendlyObstruction has detailed reason over 50 characters in length");
        if (!h) b.put(view, purpose);
    }

    public void a() {
        if (f || h) return;
        if (c == null) throw new IllegalStateException("AdSession has no ad view");
        f = true;
        e.a("sessionStart");
    }

    public void b() {
        if (h) return;
        h = true;
        b.clear();
        c = null;
        e.a("sessionFinish");
    }
}
