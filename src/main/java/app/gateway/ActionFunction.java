/*
 * Wraps several small callbacks behind one Function1: kind picks the branch, and target supplies
 * the value or object that branch works on. HttpResponseWriter.addHeader uses kind 0 to drop
 * existing headers with the same name.
 */
package app.gateway;

import java.util.Collection;

import kotlin.jvm.functions.Function1;
import app.routing.RouteSelector;
import app.routing.RouteSettings;
import kotlin.text.StringsKt;
import kotlin.Pair;
import kotlin.Unit;

public final class ActionFunction implements Function1 {

    // Selects which operation invoke performs
    public final int kind;
    public final Object target;

    public ActionFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:

                Pair pair = (Pair) obj;
                // True when the pair's name equals target ignoring case, so "content-type" matches
                // "Content-Type".
                return StringsKt.equals((String) pair.getFirst(), (String) this.target, true);
            case 1:

                RouteSettings routeSettings = (RouteSettings) obj;
                RouteSelector routeSelector = (RouteSelector) this.target;
                routeSelector.applyConfig(routeSettings);
                routeSelector.scheduleRefresh("config-updated");
                return Unit.INSTANCE;
            case 2:

                // A collection that holds itself is shown as a fixed marker text rather than
                // through String.valueOf.
                return obj == ((Collection) this.target) ? "(this Collection)" : String.valueOf(obj);
            default:

                // Unboxing throws NullPointerException when the argument is null.
                int intValue = ((Integer) obj).intValue();
                return ((Function1) this.target).invoke(Integer.valueOf(intValue));
        }
    }
}
