package ZalteTra.colorcorrector;

import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

/**
 * The blue channel of a colour image, with green standing in where blue holds nothing.
 */
public class BlueChannel {
    private final ColorProcessor ip;
    private final byte[] blue;

    public BlueChannel(ColorProcessor ip) {
        this.ip = ip;
        // Channel 3 is blue; 1 is red and 2 is green.
        blue = ip.getChannel(3);
    }

    /**
     * @return true if every blue value is 0
     */
    public boolean isMissing() {
        for (byte b : blue)
            if (b != 0)
                return false;
        return true;
    }

    public ByteProcessor getBlueProcessor() {
        // Green bytes stand in when every blue value is 0; isMissing scans the whole channel on
        // each call.
        return new ByteProcessor(ip.getWidth(), ip.getHeight(), isMissing() ? ip.getChannel(2) : blue);
    }
}
