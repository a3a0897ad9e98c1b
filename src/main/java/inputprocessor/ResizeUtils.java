package inputprocessor;

import ZalteTra.Parameters;

import ij.ImagePlus;
import ij.gui.Roi;

import java.awt.Rectangle;

/**
 * Sizes for reading images with subsampling.
 */
public class ResizeUtils {

    /**
     * @return the largest top-left area whose sides divide by the subsampling factors
     */
    public static Roi getSubsamplingRoi(ImagePlus img, int xs, int ys) {
        // 1001 × 750 with factors 2 and 3 keeps 1000 × 750.
        return new Roi(0, 0, img.getWidth() - img.getWidth() % xs, img.getHeight() - img.getHeight() % ys);
    }

    /**
     * @return the subsampled size of the image, or its own size without resizing
     */
    public static Rectangle getDims(ImagePlus img, boolean resize) {
        // Without resizing, the factors are not read.
        if (!resize)
            return new Rectangle(img.getWidth(), img.getHeight());
        Rectangle area = getSubsamplingRoi(img, Parameters.xSSampling, Parameters.ySSampling).getBounds();
        // Exact after the crop: 1000 × 750 becomes 500 × 250.
        return new Rectangle(area.width / Parameters.xSSampling, area.height / Parameters.ySSampling);
    }
}
