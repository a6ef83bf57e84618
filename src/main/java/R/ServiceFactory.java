package R;

import android.os.Build;

import app.bridge.TokenVault;
import app.bundle.BundleManager;
import app.gateway.LocalGateway;
import app.routing.RouteManager;
import app.routing.RouteSelector;
import app.update.UpdateManager;

import com.talsanor.app.App;

import kotlin.jvm.functions.Function0;

/**
 * Makes App's services (its lazy holders) and the gateway's Environment values; index picks which.
 */
public final class ServiceFactory implements Function0<Object> {
    public final App app;
    public final int index;

    public ServiceFactory(App app, int index) {
        this.app = app;
        this.index = index;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0:
                return Build.MANUFACTURER + " " + Build.MODEL;
            case 1:
                return new RouteManager(this.app);
            case 2:
                return new RouteSelector(this.app);
            case 3:
                return new BundleManager(this.app);
            case 4:
                return new UpdateManager(this.app);
            case 5:
                return new TokenVault(this.app);
            case 6:
                return new LocalGateway(this.app);
            case 7:
                return this.app.getConfig().remote.publicOrigin;
            default:
                return this.app.buildAppInfo();
        }
    }
}
