package us.mireria.fakecallpranker;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
