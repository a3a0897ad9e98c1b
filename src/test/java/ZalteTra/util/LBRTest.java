/*
 * Checks on one-pixel images that LBR splits a colour into L, the channel sum, and the ratios Br =
 * blue / L and Rr = red / L. It also checks that getRGBarray gives the channels back.
 */
package ZalteTra.util;

import static org.junit.Assert.*;

import ij.ImageStack;
import ij.process.ColorProcessor;

import org.junit.Test;

public class LBRTest {

    /** asserts L, Br and Rr of a one-pixel image, and the channels that getRGBarray gives back */
    private static void assertSplit(int rgb, boolean inventBlue, double l, double br, double rr, double... back) {
        ColorProcessor cp = new ColorProcessor(1, 1);
        cp.set(0, rgb);
        LBR lbr = new LBR(cp, inventBlue, false);
        ImageStack s = lbr.getSlice(0);
        assertEquals(l, s.getProcessor(1).getf(0), 1e-4);
        assertEquals(br, s.getProcessor(2).getf(0), 1e-6);
        assertEquals(rr, s.getProcessor(3).getf(0), 1e-6);
        double[][] channels = lbr.getRGBarray();
        assertArrayEquals(back, new double[]{channels[0][0], channels[1][0], channels[2][0]}, 1e-3);
    }

    @Test
    public void splitsColourIntoBrightnessAndRatiosAndBack() {
        // 60 + 90 + 150 gives L 300, Br 150 / 300 = 0.5 and Rr 60 / 300 = 0.2.
        assertSplit(60 << 16 | 90 << 8 | 150, false, 300, 0.5, 0.2, 60, 90, 150);
    }

    @Test
    public void inventedBlueTakesGreen() {
        // Blue is 0, so green 50 takes its place: L 200, Br 50 / 200 = 0.25, Rr 100 / 200 = 0.5.
        assertSplit(100 << 16 | 50 << 8, true, 200, 0.25, 0.5, 100, 50, 50);
    }
}
