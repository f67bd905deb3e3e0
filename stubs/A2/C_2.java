// Stand-in for the image loader's internals (its uri type); no served jar gives them.
package A2;

/**
 * A request uri split into scheme, authority and path. The scheme is everything before the last
 * ':' ahead of the first '/', so "jar:file:/a.jar!/i.png" has scheme "jar:file".
 */
public final class C_2 {
    private final String uri;
    private final String scheme;
    private final String authority;
    private final String path;

    public C_2(String uri) {
        this.uri = uri;
        int slash = uri.indexOf('/');
        int colon = uri.lastIndexOf(':', slash == -1 ? uri.length() - 1 : slash);
        this.scheme = colon > 0 ? uri.substring(0, colon) : null;
        String rest = uri.substring(colon + 1);
        if (rest.startsWith("//")) {
            int end = rest.indexOf('/', 2);
            this.authority = rest.substring(2, end == -1 ? rest.length() : end);
            this.path = end == -1 ? null : rest.substring(end);
        } else {
            this.authority = null;
            this.path = rest.isEmpty() ? null : rest;
        }
    }

    public String a() {
        return authority;
    }

    public String b() {
        return path;
    }

    public String c() {
        return scheme;
    }

    @Override
    public String toString() {
        return uri;
    }
}
