package inputprocessor;

import ZalteTra.GT;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

/**
 * Compares the segmented images with their ground truth.
 */
public class Validator {
    private final ImagePlus gt;
    private final ImagePlus segmented;

    public Validator(ImagePlus gt, ImagePlus segmented) {
        this.gt = gt;
        this.segmented = segmented;
    }

    /**
     * @return one map per segmented slice: islet in both green, only segmented red, only in the
     * ground truth blue, neither black
     */
    public ImagePlus getValidation() {
        ImageStack seg = segmented.getStack();
        ImageStack gts = gt.getStack();
        ImageStack out = new ImageStack(seg.getWidth(), seg.getHeight());
        // Masks mark islets 255 with a black background and 0 otherwise; ground truth counts any
        // nonzero pixel.
        int foreground = Prefs.blackBackground ? 255 : 0;
        for (int s = 1; s <= seg.getSize(); s++) {
            ImageProcessor ips = seg.getProcessor(s);
            // Found by the segmented slice's label through the cache of GT, so that cache must be
            // reset between runs.
            ImageProcessor ipg = gts.getProcessor(GT.getSlice(gts, seg.getSliceLabel(s)));
            ColorProcessor map = new ColorProcessor(seg.getWidth(), seg.getHeight());
            // The ground truth slice must hold at least as many pixels.
            for (int i = 0; i < ips.getPixelCount(); i++) {
                boolean isSeg = ips.get(i) == foreground;
                boolean isGT = ipg.get(i) != 0;
                map.set(i, isSeg ? (isGT ? 0x00ff00 : 0xff0000) : (isGT ? 0x0000ff : 0));
            }
            out.addSlice(seg.getSliceLabel(s), map);
        }
        return new ImagePlus(segmented.getTitle(), out);
    }
}
