/*
 * Comparator for Comparable values: natural order when direction is 0, reverse order for any other
 * value. The two shared instances refer to each other through reversed().
 */
package comparators;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;

public final class ComparableOrder implements Comparator {

    public static final ComparableOrder REVERSE_ORDER;
    public static final ComparableOrder NATURAL_ORDER = new ComparableOrder(0);

    static {
        REVERSE_ORDER = new ComparableOrder(1);
    }

    public final int direction;

    public ComparableOrder(int i) {
        this.direction = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // Any non-zero direction takes the default branch, so new ComparableOrder(5) behaves like
        // REVERSE_ORDER. For example, comparing 1 with 2 gives a negative result in natural order
        // and a positive one in reverse.
        switch (this.direction) {
            case 0:
                Comparable a = (Comparable) obj;
                Comparable b = (Comparable) obj2;
                // A null element fails these checks before it can reach compareTo.
                Intrinsics.checkNotNullParameter(a, "a");
                Intrinsics.checkNotNullParameter(b, "b");
                return a.compareTo(b);
            default:
                Comparable a2 = (Comparable) obj;
                Comparable b2 = (Comparable) obj2;
                Intrinsics.checkNotNullParameter(a2, "a");
                Intrinsics.checkNotNullParameter(b2, "b");
                return b2.compareTo(a2);
        }
    }

    @Override // java.util.Comparator
    public final Comparator reversed() {
        switch (this.direction) {
            case 0:
                // Returns a shared instance instead of wrapping this one, so reversing twice gives
                // back NATURAL_ORDER itself.
                return REVERSE_ORDER;
            default:
                return NATURAL_ORDER;
        }
    }
}
