package inputprocessor;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import weka.classifiers.functions.Logistic;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;

/**
 * Images, masks and a classifier made for the tests, and the capture of ImageJ's messages
 * (printed to System.out when ImageJ has no window).
 */
class TestData {
    /** circles {x, y, radius} in pixels */
    static final int[][] CIRCLES_1 = {{40, 40, 10}, {110, 70, 16}};
    /**
     * Every circle lies wholly inside the W x H image, so its pixel count is never cut by the
     * border.
     */
    static final int[][] CIRCLES_2 = {{50, 60, 28}, {125, 30, 10}};
    static final int W = 160, H = 120;

    static boolean inside(int[][] circles, int x, int y) {
        for (int[] c : circles)
            if ((x - c[0]) * (x - c[0]) + (y - c[1]) * (y - c[1]) <= c[2] * c[2])
                return true;
        return false;
    }

    /** red islets on a light background that darkens from left to right */
    static ColorProcessor islets(int[][] circles) {
        ColorProcessor cp = new ColorProcessor(W, H);
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                // 0.15 * x is computed as a double before the division, so this is not integer
                // division. The shade goes from 1.0 at x = 0 to about 0.851 at x = 159.
                double shade = 1.0 - 0.15 * x / W;
                int[] rgb = inside(circles, x, y) ? new int[]{170, 70, 60} : new int[]{225, 215, 200};
                // Packs the channels as 0xRRGGBB. The casts truncate, so the background red is 225
                // at x = 0 and 191 at x = 159.
                cp.set(x, y, ((int) (rgb[0] * shade) << 16) | ((int) (rgb[1] * shade) << 8) | (int) (rgb[2] * shade));
            }
        return cp;
    }

    /** islets 255 on 0 */
    static ByteProcessor mask(int[][] circles) {
        ByteProcessor bp = new ByteProcessor(W, H);
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                bp.set(x, y, inside(circles, x, y) ? 255 : 0);
        return bp;
    }

    /** a two-slice stack */
    static ImageStack stack(String label1, ImageProcessor ip1, String label2, ImageProcessor ip2) {
        // Both processors must be W x H.
        ImageStack stack = new ImageStack(W, H);
        stack.addSlice(label1, ip1);
        stack.addSlice(label2, ip2);
        return stack;
    }

    static File save(ImageProcessor ip, File dir, String name) {
        File file = new File(dir, name + ".png");
        new FileSaver(new ImagePlus(name, ip)).saveAsPng(file.getPath());
        return file;
    }

    /** a logistic regression trained on the normalized pixels of an image of CIRCLES_1, saved plain or gzipped */
    static File classifier(File dir, boolean gz) throws Exception {
        // The attribute names, their order and class index 3 must match the header WekaGCSegmenter
        // builds, or the features are read in the wrong order.
        ImagePlus normalized = new IsletNormalizer().getNormalized(islets(CIRCLES_1), "training");
        ArrayList<Attribute> attributes = new ArrayList<>();
        for (String name : new String[]{"L", "Br", "Rr"})
            attributes.add(new Attribute(name));
        attributes.add(new Attribute("class", Arrays.asList("background", "islet")));
        Instances data = new Instances("segmentation", attributes, 0);
        data.setClassIndex(3);
        // Takes every third pixel, 6400 of 19200. W is not a multiple of 3, so the samples still
        // cover every column.
        for (int i = 0; i < W * H; i += 3) {
            double[] v = new double[4];
            for (int f = 0; f < 3; f++)
                v[f] = ((float[]) normalized.getStack().getPixels(f + 1))[i];
            v[3] = inside(CIRCLES_1, i % W, i / W) ? 1 : 0;
            data.add(new DenseInstance(1.0, v));
        }
        Logistic classifier = new Logistic();
        classifier.buildClassifier(data);
        File file = new File(dir, gz ? "islets.model.gz" : "islets.model");
        // Closing the streams writes the gzip trailer; without it the .gz file would be truncated.
        try (OutputStream os = gz ? new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file);
             ObjectOutputStream out = new ObjectOutputStream(os)) {
            out.writeObject(classifier);
        }
        return file;
    }

    /** polls the condition for up to a minute, then lets the event queue run dry */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // At most 1200 x 50 ms, one minute.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        // The empty task returns only after the events queued before it have run. Because of
        // invokeAndWait, this must not be called on the event dispatch thread.
        EventQueue.invokeAndWait(() -> { });
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out");
    }

    /** collects what is printed to System.out from its creation on */
    static class Messages {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Messages() {
            // Each new Messages takes System.out from the one before, so only the newest one sees
            // later output.
            System.setOut(new PrintStream(out, true));
        }

        String text() {
            return out.toString();
        }

        int count(String message) {
            // The message is a regular expression. Limit -1 keeps the trailing empty string, so a
            // match at the very end is counted: "a X" gives 2 parts, hence 1.
            return text().split(message, -1).length - 1;
        }
    }
}
