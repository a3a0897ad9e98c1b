package inputprocessor;

import ZalteTra.ParticleFilter;

import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.measure.Measurements;
import ij.plugin.filter.Analyzer;
import ij.plugin.filter.ParticleAnalyzer;
import ij.process.ImageStatistics;

/**
 * Finds and measures the islets of a segmented (filled, calibrated) mask.
 */
public class RoiGetter {
    private final ImagePlus segmented;
    private final Overlay overlay;
    private final double thrDiam;
    private final int slice;

    public RoiGetter(ImagePlus segmented, Overlay overlay, double thrDiam, int slice) {
        this.segmented = segmented;
        this.overlay = overlay;
        this.thrDiam = thrDiam;
        this.slice = slice;
    }

    /**
     * Measures every islet not smaller than a circle of thrDiam into the system results table and
     * adds its outline to the overlay at the slice.
     */
    public void getRois() {
        Calibration cal = segmented.getCalibration();
        // Magnification 1, since the calibration already holds the final pixel size; minArea is in
        // pixels.
        double minArea = new ParticleFilter(cal.pixelWidth, cal.pixelHeight, 1).getMinArea(thrDiam);
        // SHOW_NONE opens no windows; rows go to the system table that IsletParameters reads.
        ParticleAnalyzer analyzer = new ParticleAnalyzer(ParticleAnalyzer.SHOW_NONE,
                Measurements.AREA | Measurements.ELLIPSE | Measurements.FERET, Analyzer.getResultsTable(),
                minArea, Double.POSITIVE_INFINITY) {
            @Override
            protected void saveResults(ImageStatistics stats, Roi roi) {
                // Super runs first, so rows and outlines are added in the same order.
                super.saveResults(stats, roi);
                // the analyzer reuses the points of roi for the next particle
                Roi outline = (Roi) roi.clone();
                // Each outline sits on the slice of its image, so each image shows only its own
                // outlines.
                outline.setPosition(RoiGetter.this.slice);
                RoiGetter.this.overlay.add(outline);
            }
        };
        analyzer.analyze(segmented);
    }
}
