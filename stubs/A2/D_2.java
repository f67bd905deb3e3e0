// Stand-in for the image loader's internals (uri helpers); no served jar gives them.
package A2;

import java.util.ArrayList;
import java.util.List;

public final class D_2 {
    private D_2() {
    }

    /** The non-empty segments of the uri's path. */
    public static List<String> f(C_2 uri) {
        List<String> segments = new ArrayList<>();
        if (uri.b() != null) {
            for (String segment : uri.b().split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(segment);
                }
            }
        }
        return segments;
    }

    /** The local file path of a "file" uri or a bare path; null for any other scheme. */
    public static String d(C_2 uri) {
        return uri.c() == null || uri.c().equals("file") ? uri.b() : null;
    }
}
