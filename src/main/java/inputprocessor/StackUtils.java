package inputprocessor;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.process.ImageProcessor;

/**
 * Crops and scales the images read with subsampling.
 */
public class StackUtils {
    private final Roi area;
    private final int w;
    private final int h;

    public StackUtils(Roi area, boolean resize, int w, int h) {
        this.area = area;
        this.w = w;
        this.h = h;
    }

    /**
     * @return the image cropped to the area and scaled to w x h
     */
    public ImageProcessor resize(ImagePlus img) {
        ImageProcessor ip = img.getProcessor();
        ip.setRoi(area);
        // crop copies the area, which must lie inside the image; true averages pixels when
        // shrinking.
        return ip.crop().resize(w, h, true);
    }
}
