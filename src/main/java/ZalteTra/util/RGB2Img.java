package ZalteTra.util;

import ij.ImageStack;
import ij.process.ColorProcessor;

public class RGB2Img {

    /**
     * Builds the colour image of an L, Br, Rr stack with raw L (the sum of the three channels).
     * @param stack the L, Br, Rr stack
     * @return the colour image
     */
    public static ColorProcessor stack2color(ImageStack stack) {
        float[] L = (float[]) stack.getPixels(1);
        float[] Br = (float[]) stack.getPixels(2);
        float[] Rr = (float[]) stack.getPixels(3);
        ColorProcessor cp = new ColorProcessor(stack.getWidth(), stack.getHeight());
        for (int i = 0; i < L.length; i++) {
            double r = Rr[i] * L[i];
            double b = Br[i] * L[i];
            // Green is what L leaves after red and blue: L 300, Rr 0.2, Br 0.5 give 60, 90, 150.
            cp.set(i, (toByte(r) << 16) | (toByte(L[i] - r - b) << 8) | toByte(b));
        }
        return cp;
    }

    private static int toByte(double v) {
        // Clamping to 0–255 keeps each value inside its own 8 bits of the packed int.
        return Double.isNaN(v) ? 0 : (int) Math.max(0, Math.min(255, Math.round(v)));
    }
}
