package ZalteTra;

import ZalteTra.util.DataAccess;

import java.util.EnumMap;
import java.util.Map;

/**
 * The settings of the program. They are static; the instance that some panes hold only refers to
 * them.
 */
public class Parameters {
    /**
     * Unset keys read as "" through the getters, never as null.
     */
    private static final Map<Key, String> paths = new EnumMap<>(Key.class);
    private static final Map<Key, String> patterns = new EnumMap<>(Key.class);
    private static final Map<Key, Double> values = new EnumMap<>(Key.class);

    public static String note = "";
    public static String operator = "";
    /* pixel size in µm and the optical magnification it is divided by */
    public static double dXpixNorm = 1.0;
    public static double optMagnif = 1.0;
    /* smallest islet diameter in µm */
    public static double thrDiam = 50.0;
    /* lower bounds of the Ricordi diameter classes in µm */
    public static int[] isletX = {50, 100, 150, 200, 250, 300, 350};
    /* background correction: paraboloid radius in pixels */
    public static double bgRadius = 100.0;
    /**
     * With true, ParaboloidCorrector lifts the background to white (765).
     */
    public static boolean lightBackground = true;
    public static boolean bgPresmoothing = true;
    public static boolean inventBlue = false;
    public static boolean showNormalized = false;
    public static boolean useClassifier = true;
    public static boolean useSingleDir = false;
    public static boolean classifierOwriteCheck = false;
    /**
     * False pairs images with ground truth slices by the order in which titles are asked, not by
     * label.
     */
    public static boolean gtFromImageName = false;
    /* subsampling factors, 1 for none */
    public static int xSSampling = 1;
    /**
     * Both factors must be at least 1, since ResizeUtils divides by them.
     */
    public static int ySSampling = 1;
    public static boolean test = false;

    static {
        // The output pattern starts as the mask suffix shown in the main window.
        patterns.put(Key.OUTPUT_A, "_mask");
    }

    public static String getPath(Key key) {
        return paths.getOrDefault(key, "");
    }

    public static void setPath(Key key, String path) {
        paths.put(key, path);
    }

    public static String getPattern(Key key) {
        return patterns.getOrDefault(key, "");
    }

    public static void setPattern(Key key, String pattern) {
        patterns.put(key, pattern);
    }

    public static void setDouble(Key key, double value) {
        values.put(key, value);
    }

    /**
     * Builds a new snapshot per call; later setPath or setPattern calls do not change it.
     */
    public static DataAccess getData(Key key) {
        return new DataAccess(getPath(key), getPattern(key));
    }
}
