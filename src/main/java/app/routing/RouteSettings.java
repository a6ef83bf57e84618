package app.routing;

import java.util.List;

/**
 * One route config as CommonUtils.parseConfig reads it. Times are epoch milliseconds.
 */
public final class RouteSettings {
    public final int version;
    public final long issuedAt;
    public final long expiresAt;
    // the config's domains
    public final List<DomainEntry> hosts;
    public final List<String> edgeIps;
    public final List<String> decoys;
    public final List<String> retired;
    public final List<String> mirrors;
    public final String publicOrigin;
    // the APK release
    public final ArtifactInfo apk;
    // the web-bundle release
    public final ArtifactInfo bundle;
    public final Notice notice;
    public final String telegramName;
    public final String source;
    // stale: past expiresAt (RouteManager sets it)
    public volatile boolean dirty;
    // the config shipped inside the app
    public final boolean enabled;

    public RouteSettings(int version, long issuedAt, long expiresAt, List<DomainEntry> hosts, List<String> edgeIps, List<String> decoys, List<String> retired, List<String> mirrors, String publicOrigin, ArtifactInfo apk, ArtifactInfo bundle, Notice notice, String telegramName, String source, boolean dirty) {
        this.version = version;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.hosts = hosts;
        this.edgeIps = edgeIps;
        this.decoys = decoys;
        this.retired = retired;
        this.mirrors = mirrors;
        this.publicOrigin = publicOrigin;
        this.apk = apk;
        this.bundle = bundle;
        this.notice = notice;
        this.telegramName = telegramName;
        this.source = source;
        this.dirty = dirty;
        this.enabled = "builtin".equals(source);
    }
}
