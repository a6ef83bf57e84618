/*
 * Finds Throwable.addSuppressed(Throwable) by reflection once, when the class loads, and keeps it
 * in a static field.
 */
package suppression;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;

public abstract class SuppressedExceptions {

    public static final Method addSuppressedMethod;

    static {
        Method[] methods = Throwable.class.getMethods();
        Intrinsics.checkNotNull(methods);
        Method found = null;
        // A match needs exactly one parameter of type Throwable, and the first match wins. If none
        // is found the field stays null, so callers must check it before invoking.
        for (Method method : methods) {
            if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                Intrinsics.checkNotNullExpressionValue(parameterTypes, "getParameterTypes(...)");
                Object onlyType = parameterTypes.length == 1 ? parameterTypes[0] : null;
                if (Intrinsics.areEqual(onlyType, Throwable.class)) {
                    found = method;
                    break;
                }
            }
        }
        addSuppressedMethod = found;
        for (Method method : methods) {
            if (Intrinsics.areEqual(method.getName(), "getSuppressed")) {
                break;
            }
        }
    }
}
