package tw.alrodor.woofdog.easycashaccount;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
