// Stand-in for the Open Measurement SDK's session event publisher: records the events it is given, in order.
package a.c.a.a.a.d;

import android.util.Log;
import java.util.ArrayList;
import java.util.List;

public final class e {
    public final List<String> b = new ArrayList<>();

    public void a(String event) {
        b.add(event);
        Log.d("OMSDK", "event " + event);
    }
}
