package app.gateway;

/**
 * What GatewayHandler reads besides the routes: the bundle manager, the token vault, and the suppliers of the
 * public origin (String) and of the app info (JSONObject). Fields are untyped; the handler casts them.
 */
public final class Environment {

    public final Object bundles;

    public final Object vault;

    public final Object publicOrigin;

    public final Object appData;

    public Environment(Object bundles, Object vault, Object publicOrigin, Object appData) {
        this.bundles = bundles;
        this.vault = vault;
        this.publicOrigin = publicOrigin;
        this.appData = appData;
    }
}
