// Stand-in for an androidx internal type the bundled dispatcher only null-checks.
package i;

public final class W_2 {
}
