package app.routing;

/**
 * The notice a route config may carry (title or body set; url optional).
 */
public final class Notice {
    public final String title;
    public final String body;
    public final String url;

    public Notice(String title, String body, String url) {
        this.title = title;
        this.body = body;
        this.url = url;
    }
}
