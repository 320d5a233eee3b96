// Stand-in for the Open Measurement SDK's ad events (loaded, impression) of one session.
package a.c.a.a.a.d;

public final class a {
    private final l a;
    private boolean b;

    public a(l session) {
        if (session == null) throw new IllegalArgumentException("AdSession is null");
        a = session;
    }

    public void a() {
        if (!a.f || a.h) throw new IllegalStateException("AdSession is not started or finished");
        a.e.a("loaded");
    }

    public void b() {
        if (!a.f || a.h) throw new IllegalStateException("AdSession is not started or finished");
        if (b) return;
        b = true;
        a.e.a("impression");
    }
}
