package ZalteTra.bgcorrector;

import ZalteTra.util.LBR;

import ij.ImageStack;
import ij.plugin.filter.BackgroundSubtracter;
import ij.process.ImageProcessor;

/**
 * Subtracts the background of the brightness L found by the sliding paraboloid.
 */
public class ParaboloidCorrector implements BGCorrector {
    /* L of white: the sum of three channels at 255 */
    private static final float WHITE = 765f;
    private final double radius;
    private final boolean lightBackground;
    private final boolean presmoothing;

    public ParaboloidCorrector(double radius, boolean lightBackground, boolean presmoothing) {
        this.radius = radius;
        this.lightBackground = lightBackground;
        this.presmoothing = presmoothing;
    }

    /**
     * Flattens the background of L in every slice; a light background lands at white.
     * @param lbr the image, changed in place
     * @return the same image
     */
    @Override
    public LBR correct(LBR lbr) {
        for (int i = 0; i < lbr.getNSlices(); i++) {
            ImageStack stack = lbr.getSlice(i);
            // A copy is needed, since with createBackground true the background replaces its
            // pixels.
            ImageProcessor bg = stack.getProcessor(1).duplicate();
            // The first true creates the background, the second picks the paraboloid, and the last
            // corrects the corners.
            new BackgroundSubtracter().rollingBallBackground(bg, radius, true, lightBackground, true,
                    presmoothing, true);
            // This is the stack's own array, so writing it changes the slice in place.
            float[] l = (float[]) stack.getPixels(1);
            float[] b = (float[]) bg.getPixels();
            float offset = lightBackground ? WHITE : 0f;
            for (int p = 0; p < l.length; p++)
                l[p] = l[p] - b[p] + offset;
        }
        return lbr;
    }
}
