/*
 * Normalizes each slice of an RGB stack in the background and collects one new ImagePlus per
 * slice. Each slice is split into an LBR, background-corrected by a paraboloid corrector, and then
 * color-normalized. The slice label is kept as the output title. The correctors take their
 * settings from Parameters once, when the worker is built.
 */
package inputprocessor;

import ZalteTra.Parameters;
import ZalteTra.bgcorrector.BGCorrector;
import ZalteTra.bgcorrector.ParaboloidCorrector;
import ZalteTra.colorcorrector.ColorCorrector;
import ZalteTra.util.LBR;
import ZalteTra.util.RGB2Img;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import rgbstats.BkgMean;

/**
 * Generates a normalized image
 */
public class ImageNormalizerWorker extends SwingWorker<List<ImagePlus>, Void> {
    private final ImagePlus img;
    private final BGCorrector bgCorrector;
    private final ColorCorrector colCorrector;
    /**
     * Additions are synchronized, but getResult returns this same list unlocked, so read it only
     * after the worker has finished.
     */
    private List<ImagePlus> output = new ArrayList<>();
    private final int nSlices;

    public ImageNormalizerWorker(ImagePlus img) {
        if (img == null) {
            throw (new IllegalArgumentException("parameter img equal to null"));
        }
        this.img = img;
        bgCorrector = new ParaboloidCorrector(Parameters.bgRadius, Parameters.lightBackground,
                Parameters.bgPresmoothing);
        colCorrector = new ColorCorrector();
        nSlices = img.getNSlices();
    }

    public List<ImagePlus> getResult() {
        return output;
    }

    @Override
    protected List<ImagePlus> doInBackground() throws Exception {
        boolean normalize = false;

        ImageStack input = img.getStack();
        // Stack indices start at 1, hence idx + 1. Cancellation is checked before each slice, so a
        // cancelled run leaves a partial list.
        for (int idx = 0; (idx < nSlices && !isCancelled()); idx++) {

            //just for debugging: check mean of processor to value range histo
            BkgMean bkgMask = new BkgMean((ColorProcessor) input.getProcessor(idx + 1));
            //end debugging

            // perform normalization
            LBR lbr = new LBR(input.getProcessor(idx + 1), Parameters.inventBlue, normalize);

            //again, debugging
            bkgMask.getMean(lbr.getSlice(0));

            // correct returns the corrected LBR, so the result must be reassigned.
            lbr = bgCorrector.correct(lbr);
            //still debugging
            bkgMask.getMean(lbr.getSlice(0));
            //end debugging
            ImageStack result = colCorrector.normalize(lbr);
            ImagePlus out = new ImagePlus(input.getSliceLabel(idx + 1), result);
            synchronized (output) {
                output.add(out);
            }
            // The input slice is replaced in place by the color rendering, so the caller's image
            // shows the normalized data.
            if (Parameters.showNormalized) {
                ImageProcessor ip = RGB2Img.stack2color(result);
                input.setProcessor(ip, idx + 1);
                img.setStack(input);
            }
        }

        return output;
    }

    @Override
    protected void done() {
        try {
            get();
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            // A cancellation is silent and other failures are only printed, so callers learn of
            // problems only from the result list.
            if (!(e instanceof CancellationException)) {
                e.printStackTrace();
            }
        }
    }

}
