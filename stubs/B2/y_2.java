// Stand-in for the image loader's internals (metadata of a source read from an app resource); no served jar gives them.
package B2;

/** The package and id of the resource a source was read from, and the resource's density. */
public final class y_2 {
    private final String packageName;
    private final int resId;
    private final int density;

    public y_2(String packageName, int resId, int density) {
        this.packageName = packageName;
        this.resId = resId;
        this.density = density;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getResId() {
        return resId;
    }

    public int getDensity() {
        return density;
    }

    @Override
    public String toString() {
        return "ResourceMetadata(packageName=" + packageName + ", resId=" + resId + ", density=" + density + ')';
    }
}
