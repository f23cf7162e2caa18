package dranozo.sdk;

/**
 * Build constants of the SDK. VERSION_CODE is reported as the SDK version.
 */
public final class BuildConfig {
    public static final int VERSION_CODE = 1;
}
