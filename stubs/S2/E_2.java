// Stand-in for the image loader's internals (uri checks); no served jar gives them.
package S2;

import A2.C_2;

public final class E_2 {
    private E_2() {
    }

    /** True for a "file" uri or a bare path. */
    public static boolean l(C_2 uri) {
        return (uri.c() == null || uri.c().equals("file")) && uri.b() != null;
    }
}
