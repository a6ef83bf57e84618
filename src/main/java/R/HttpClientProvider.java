package R;

import app.routing.RouteClients;

import kotlin.jvm.functions.Function0;

/**
 * Makes App's RouteClients (its lazy settings holder).
 */
public final class HttpClientProvider implements Function0<Object> {
    @Override
    public final Object invoke() {
        return new RouteClients();
    }
}
