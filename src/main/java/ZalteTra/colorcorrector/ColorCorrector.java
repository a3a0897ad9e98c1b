package ZalteTra.colorcorrector;

import ZalteTra.util.LBR;

import ij.ImageStack;

import java.util.Arrays;

/**
 * Shifts the colour ratios so that the background becomes neutral.
 */
public class ColorCorrector {

    /**
     * @param lbr the image
     * @return a new L, Br, Rr stack of the current slice whose Br and Rr medians are 1/3
     */
    public ImageStack normalize(LBR lbr) {
        ImageStack in = lbr.getCurrentSlice();
        ImageStack out = new ImageStack(in.getWidth(), in.getHeight());
        // Cloned so that the output does not share L with the input.
        out.addSlice("L", ((float[]) in.getPixels(1)).clone());
        out.addSlice("Br", shifted((float[]) in.getPixels(2)));
        out.addSlice("Rr", shifted((float[]) in.getPixels(3)));
        return out;
    }

    private static float[] shifted(float[] ratio) {
        float[] values = new float[ratio.length];
        int n = 0;
        for (float v : ratio)
            if (!Float.isNaN(v))
                values[n++] = v;
        Arrays.sort(values, 0, n);
        // Median, or the mean of the middle two: 0.2, 0.3, 0.5, 0.6 give 0.4 and a shift of
        // −0.067. With no values, there is no shift.
        float shift = n == 0 ? 0f : 1f / 3 - (values[(n - 1) / 2] + values[n / 2]) / 2;
        float[] out = new float[ratio.length];
        for (int i = 0; i < ratio.length; i++)
            out[i] = ratio[i] + shift;
        return out;
    }
}
