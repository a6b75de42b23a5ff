package de.lanletia.baum;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
