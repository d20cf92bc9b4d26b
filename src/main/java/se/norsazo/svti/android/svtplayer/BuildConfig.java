package se.norsazo.svti.android.svtplayer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
