// Stand-in for androidx core's ActivityRecreator: its reflective handles, none found here.
package p;

import android.os.Handler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class d_2 {
    public static Class<?> a;
    public static Field b;
    public static Field c;
    public static Method d;
    public static Method e;
    public static Method f;
    public static Handler g;
}
