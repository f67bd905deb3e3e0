// Stand-in for the image loader's internals (where fetched data came from); no served jar gives them.
package B2;

public enum j_2 {
    DISK
}
