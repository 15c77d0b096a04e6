// Stand-in for OpenCV's Android loader (not served): loads the natives of org.openpnp:opencv.
package org.opencv.android;

public class OpenCVLoader {
    public static boolean initDebug() {
        nu.pattern.OpenCV.loadLocally();
        // Always true here. OpenCV's loader returns false when loading fails.
        return true;
    }
}
