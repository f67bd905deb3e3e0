// Stand-in for the image loader's internals (path helpers); no served jar gives them.
package S2;

import okio.Path;

public final class j_2 {
    private j_2() {
    }

    /** The extension of the path's file name, "" when it has none. */
    public static String d(Path path) {
        String name = path.name();
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }
}
