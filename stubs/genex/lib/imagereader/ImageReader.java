/*
 * Replacement written for this project: the image reading library it was built with is not
 * served by any registry. Only the members this program calls are here.
 */
package genex.lib.imagereader;

import ij.ImagePlus;

/**
 * Reads a sequence of images, one a call.
 */
public interface ImageReader {

    /**
     * @return the next image, or null when none is left
     */
    ImagePlus getImage();

    /**
     * Starts again from the first image.
     */
    void reset();
}
