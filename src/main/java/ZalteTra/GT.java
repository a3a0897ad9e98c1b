package ZalteTra;

import ij.ImageStack;

import java.util.HashMap;
import java.util.Map;

/**
 * Pairs the image titles with their ground truth slices.
 */
public class GT {
    private static final Map<String, Integer> map = new HashMap<>();

    public static void resetMap() {
        map.clear();
    }

    /**
     * @param gt the ground truth stack
     * @param title the image title
     * @return the 1-based ground truth slice whose label contains the title, 0 if none does;
     * without {@link Parameters#gtFromImageName}, the slice of the title's position among the
     * titles asked for since the last reset
     */
    public static int getSlice(ImageStack gt, String title) {
        // Resolved once per title and cached until resetMap; a repeat call returns the first
        // answer, even for another stack.
        return map.computeIfAbsent(title, t -> {
            // size is read before the title is inserted, so the first new title gets 1 and the
            // second gets 2.
            if (!Parameters.gtFromImageName)
                return map.size() + 1;
            for (int i = 1; i <= gt.getSize(); i++)
                if (gt.getSliceLabel(i).toLowerCase().contains(t.toLowerCase()))
                    return i;
            return 0;
        });
    }
}
