package inputprocessor;

import ZalteTra.Parameters;
import ZalteTra.bgcorrector.BGCorrector;
import ZalteTra.bgcorrector.ParaboloidCorrector;
import ZalteTra.colorcorrector.ColorCorrector;
import ZalteTra.util.LBR;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import rgbstats.BkgMean;

/**
 * Generates normalized output based on input
 */
public class IsletNormalizer {
    private final BGCorrector bgCorrector;
    private final ColorCorrector colCorrector;
    private final boolean normalize;

    public IsletNormalizer() {
        normalize = false;
        bgCorrector = new ParaboloidCorrector(Parameters.bgRadius, Parameters.lightBackground,
                Parameters.bgPresmoothing);
        colCorrector = new ColorCorrector();
    }

    /**
     * Get the normalized image from input
     *
     * @param ip    the image processor for the color image
     * @param label the image name
     * @return the normalized image
     */
    public ImagePlus getNormalized(ImageProcessor ip, String label) {
        // prepare for normalized color segmentation
        //calculate average background brightness before correction
        BkgMean bkgMean = new BkgMean((ColorProcessor) ip);
        //corrects background and color
        // perform normalization to get the correction parameter

        LBR lbr = new LBR(ip, Parameters.inventBlue, false); //no invent normalization
        // Scales the background mean to a factor relative to 256, e.g. a mean of 192 gives 0.75.
        double factor = bkgMean.getMean(lbr.getSlice(0)) / 256.0;

        // The factor is taken before background correction, so it reflects the original
        // brightness.
        lbr = bgCorrector.correct(lbr);
        //perform a brightness weighting
        ImageStack stack = lbr.getSlice(0);

        // Only the first channel of the first slice is weighted by the factor; the other channels
        // keep their values.
        ImageProcessor p = stack.getProcessor(1);
        p.multiply(factor);
        lbr.setSlice(stack);

        //finally the color shift
        ImageStack result = colCorrector.normalize(lbr);
        ImagePlus normalized = new ImagePlus(label, result);
        return normalized;
    }
}
