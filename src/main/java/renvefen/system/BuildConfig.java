package renvefen.system;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
