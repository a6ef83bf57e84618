package app.gateway;

import collections.Elements;
import functions.Transform;
import app.routing.RouteSelector;
import app.routing.RouteSettings;
import text.IntMapper;
import text.StringsKt;
import app.types.Pair;
import types.Unit;

public final class ActionFunction implements Transform {

    // Selects which operation apply performs
    public final int kind;
    public final Object target;

    public ActionFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 0 tests whether the pair's name equals target, ignoring case. addHeader uses it to drop
     * earlier values.
     */
    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:

                Pair pair = (Pair) obj;
                return StringsKt.equalsIgnoreCase((String) pair.first, (String) this.target);
            case 1:

                RouteSettings routeSettings = (RouteSettings) obj;
                RouteSelector routeSelector = (RouteSelector) this.target;
                // The settings are applied before the refresh is scheduled.
                routeSelector.applyConfig(routeSettings);
                routeSelector.scheduleRefresh("config-updated");
                return Unit.INSTANCE;
            case 2:

                // A collection containing itself prints a placeholder instead of recursing.
                return obj == ((Elements) this.target) ? "(this Collection)" : String.valueOf(obj);
            default:

                // A null obj throws on unboxing.
                int intValue = ((Integer) obj).intValue();
                return ((IntMapper) this.target).apply(intValue);
        }
    }
}
