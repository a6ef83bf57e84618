package app.bundle;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsanor.app.App;

import java.io.File;

/**
 * The web bundle the gateway serves: the downloaded one under webRoot/<version> once DispatchTask mode 7 has made it
 * active ("version"), else the built-in one from the assets. MainWebViewClient counts failed boots in "bootFails".
 */
public final class BundleManager {
    private static final String BUILTIN_VERSION = "builtin";
    private static final int MAX_BOOT_FAILS = 3;

    public final SharedPreferences prefs;
    public final File webRoot;
    public volatile BundleSource source;
    private final App app;

    public BundleManager(App app) {
        this.app = app;
        this.prefs = app.getSharedPreferences("sd_web", Context.MODE_PRIVATE);
        this.webRoot = new File(app.getFilesDir(), "web");
    }

    public final String version() {
        String version = this.prefs.getString("version", null);
        if (version != null && new File(new File(this.webRoot, version), "index.html").isFile()) {
            return version;
        }
        return BUILTIN_VERSION;
    }

    public final BundleSource createSource() {
        // An installed bundle whose page failed to load MAX_BOOT_FAILS times in a row is dropped; it is not fetched
        // again, since its folder stays on disk, until the config announces another version.
        if (this.prefs.getInt("bootFails", 0) >= MAX_BOOT_FAILS) {
            this.prefs.edit().remove("version").apply();
        }
        String version = version();
        if (version.equals(BUILTIN_VERSION)) {
            return new BundleSource(null, this.app.getAssets());
        }
        return new BundleSource(new File(this.webRoot, version), null);
    }
}
