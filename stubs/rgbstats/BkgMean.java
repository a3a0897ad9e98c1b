/*
 * Replacement written for this project: the colour statistics library it was built with is not
 * served by any registry. Only the members this program calls are here.
 */
package rgbstats;

import ij.ImageStack;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

/**
 * The background of a colour image: the larger class of an automatic threshold of brightness.
 */
public class BkgMean {
    /* per pixel: brighter than the threshold */
    private final boolean[] above;
    /* true if the brighter class is the larger one, the background */
    private final boolean brightBackground;

    public BkgMean(ColorProcessor ip) {
        ByteProcessor bright = (ByteProcessor) ip.convertToByte(false);
        int threshold = bright.getAutoThreshold();
        above = new boolean[bright.getPixelCount()];
        int count = 0;
        for (int i = 0; i < above.length; i++)
            if (above[i] = bright.get(i) > threshold)
                count++;
        brightBackground = 2 * count >= above.length;
    }

    /**
     * @param lbr an L, Br, Rr stack of the image
     * @return the mean of L over the background, divided by 3 (grey levels 0..255)
     */
    public double getMean(ImageStack lbr) {
        float[] l = (float[]) lbr.getPixels(1);
        double sum = 0;
        int n = 0;
        for (int i = 0; i < l.length; i++)
            if (above[i] == brightBackground) {
                sum += l[i];
                n++;
            }
        return sum / n / 3;
    }
}
