// Stand-in for the image loader's internals (the loader a factory is handed); no served jar gives them.
package A2;

public final class r_2 {
}
