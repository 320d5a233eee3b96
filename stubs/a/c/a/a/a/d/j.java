// Stand-in for the Open Measurement SDK's partner (name and version of the integrating SDK).
package a.c.a.a.a.d;

public final class j {
    public final String a;
    public final String b;

    public j(String name, String version) {
        if (name == null || name.isEmpty() || version == null || version.isEmpty())
            throw new IllegalArgumentException("Partner name and version are required");
        a = name;
        b = version;
    }
}
