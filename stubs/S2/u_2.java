// Stand-in for the image loader's internals (MIME types by file name). Android's MimeTypeMap is
// empty under Robolectric, so this keeps its own small table.
package S2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class u_2 {
    public static final u_2 a = new u_2();

    private final Map<String, String> types = new HashMap<>();

    private u_2() {
        types.put("png", "image/png");
        types.put("jpg", "image/jpeg");
        types.put("jpeg", "image/jpeg");
        types.put("gif", "image/gif");
        types.put("webp", "image/webp");
        types.put("bmp", "image/bmp");
        types.put("heic", "image/heic");
        types.put("svg", "image/svg+xml");
        types.put("xml", "text/xml");
    }

    /** The MIME type of a file extension (any case), or null when unknown. */
    public String a(String extension) {
        return extension == null ? null : types.get(extension.toLowerCase(Locale.ROOT));
    }

    /** The MIME type of the extension of a url's or path's last segment. */
    public String b(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot == -1 ? null : a(name.substring(dot + 1));
    }
}
