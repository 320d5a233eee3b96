// Stand-in for the Open Measurement SDK's media (video) events of one session.
package a.c.a.a.a.d.m;

import a.c.a.a.a.d.l;

public final class b {
    public final l a;

    public b(l session) {
        if (session == null) throw new IllegalArgumentException("AdSession is null");
        if (session.h) throw new IllegalStateException("AdSession is finished");
        a = session;
    }

    /** Playback started at the given volumes (0..1). */
    public void a(float initialVolume, float volume) {
        // The first argument is unused here, while the OM SDK rejects it unless it is a positive
        // duration.
        if (volume < 0 || volume > 1) throw new IllegalArgumentException("Invalid Media volume");
        state();
        a.e.a("start");
    }

    public void a(a interactionType) {
        if (interactionType == null) throw new IllegalArgumentException("InteractionType is null");
        state();
        a.e.a("adUserInteraction:" + interactionType.name());
    }

    private void state() {
        if (!a.f || a.h) throw new IllegalStateException("AdSession is not started or finished");
    }
}
