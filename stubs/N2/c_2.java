// Stand-in for the image loader's internals (how exactly the output must match the requested size); no served jar gives them.
package N2;

public enum c_2 {
    EXACT,
    INEXACT
}
