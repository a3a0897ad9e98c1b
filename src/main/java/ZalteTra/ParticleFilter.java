package ZalteTra;

/**
 * Converts the smallest islet diameter into the smallest particle area in pixels.
 */
public class ParticleFilter {
    /* area of one pixel in µm² */
    private final double pixelArea;

    public ParticleFilter(double pixelWidth, double pixelHeight, double magnification) {
        // Each side is divided by the magnification: 4 µm at ×1 gives 16 µm².
        pixelArea = pixelWidth / magnification * pixelHeight / magnification;
    }

    /**
     * @param diameter diameter in µm
     * @return the area in pixels of a circle of that diameter
     */
    public double getMinArea(double diameter) {
        // 50 µm at 16 µm² per pixel: 1963.5 / 16 ≈ 122.7 pixels.
        return Math.PI * diameter * diameter / 4 / pixelArea;
    }
}
