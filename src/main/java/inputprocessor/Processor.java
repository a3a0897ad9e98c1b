package inputprocessor;

import ZalteTra.IsletPlus;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;

/**
 * Reads the input images and the ground truth of a running mode.
 */
public class Processor {
    private final Key inKey;
    /**
     * Fixed when the Processor is made; later changes to the factors do not reach it.
     */
    private final boolean resize = Parameters.xSSampling > 1 || Parameters.ySSampling > 1;

    public Processor(RunningMode mode) {
        inKey = (mode == RunningMode.ANALYSIS) ? Key.IN_ANALYSIS : Key.IN_EVAL;
    }

    /**
     * @return the ground truth images of GT_DIR
     */
    public ImagePlus getGT() {
        GTReader reader = new GTReader(resize);
        reader.execute();
        return reader.getGT();
    }

    /**
     * @return all the input images, shown
     * @throws IllegalStateException if no image was read
     */
    public ImagePlus getImg() {
        // An empty array, not null: null stands for missing ground truth and fails.
        return getImg(new String[0]);
    }

    /**
     * @param gtNames the ground truth names; when given, only the images that have one are read
     * @return the input images, shown
     * @throws IllegalStateException if no image was read
     */
    public ImagePlus getImg(String[] gtNames) {
        String path = Parameters.getPath(inKey);
        ImageReader reader = new FileImgReader(Parameters.getData(inKey), true);
        ImagePlus first = reader.getImage();
        // The image check comes first, so an empty folder is reported before missing ground truth.
        if (first == null || gtNames == null) {
            String msg = (first == null) ? "No images found in " + path
                    : "No ground truth found in " + Parameters.getPath(Key.GT_DIR);
            IJ.error(msg);
            throw new IllegalStateException(msg);
        }
        // Titled by the input folder name, e.g. run1.
        IsletPlus img = new IsletPlus(new File(path).getName());
        ImgReaderWorker worker = new ImgReaderWorker(resize, reader, img, first, gtNames);
        worker.execute();
        worker.done();
        // Read failures inside the worker show only through wasException.
        if (worker.wasException())
            throw new IllegalStateException("Images not read");
        img.show();
        return img;
    }
}
