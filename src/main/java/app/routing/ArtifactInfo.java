package app.routing;

import java.util.List;

/**
 * An APK or web-bundle release named by the route config: the URLs are tried in turn and the
 * download must match sha256 (lower-case hex; empty skips the check).
 */
public final class ArtifactInfo {
    public final String version;
    public final int versionCode;
    public final String sha256;
    public final List<String> urls;
    public final boolean force;
    public final String notes;
    public final int minVersionCode;

    public ArtifactInfo(String version, int versionCode, String sha256, List<String> urls, boolean force, String notes, int minVersionCode) {
        this.version = version;
        this.versionCode = versionCode;
        this.sha256 = sha256;
        this.urls = urls;
        this.force = force;
        this.notes = notes;
        this.minVersionCode = minVersionCode;
    }
}
