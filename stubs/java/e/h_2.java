// Stand-in for appcompat's delegate: the static hook the bundled dispatcher calls.
package e;

public final class h_2 {
    public static void b(h_2 delegate) {
    }
}
