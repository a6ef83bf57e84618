// Stand-in for androidx's trace helper: its flag.
package v;

public final class g_2 {
    public static int a;
}
