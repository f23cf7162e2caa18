package dranozo.sdk.utilities;

/**
 * Holds the directory screenshots are stored in; DranoZo.setup sets it to the app's cache dir.
 */
public class ScreenshotUtil {
    public static String storageDir;
}
