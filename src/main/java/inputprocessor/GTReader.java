package inputprocessor;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;
import ZalteTra.util.DataAccess;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;

import java.awt.Rectangle;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Reads the ground truth data for model training
 */
public class GTReader extends SwingWorker<ImagePlus, Void> {

    private int wr, hr; //image, slice width and height

    //the data repository with the gt
    private ImageReader gtReader;

    //and with the images matching it
    private FileImgReader imgReader;
    private ImagePlus gtResized = new ImagePlus();
    private ImageStack stack;
    private ImagePlus gtImage;
    private StackUtils sUtils;
    private boolean resize = false;
    private boolean gtNameFromImg = true;
    Roi processingArea = null;

    /**
     * Instantiates new GTReader
     *
     * @param resize if resizing will be done
     */
    public GTReader(boolean resize) {

        DataAccess gtAccess = Parameters.getData(Key.GT_DIR);
        DataAccess imgAccess = Parameters.getData(Key.IN_TRAINING);

        gtResized.setTitle(new File(gtAccess.getPath()).getName());
        this.resize = resize;
        boolean getByImage = true;
        gtReader = new FileImgReader(gtAccess, getByImage);
        imgReader = new FileImgReader(imgAccess, getByImage);
        // The first slice only sets the stack dimensions and the processing area, so the reader is
        // rewound afterwards and doInBackground reads every file again, this one included.
        gtImage = gtReader.getImage(); //peek the first image, so that we can learn slice dims
        gtReader.reset(); //and reset to be able to read again from beginning

        // With no ground truth file, wr and hr keep 0 and sUtils stays null, so the stack below is
        // 0 by 0 and a resize in doInBackground would fail.
        if (gtImage != null) {

            if (resize) {
                processingArea = ResizeUtils.getSubsamplingRoi(gtImage, Parameters.xSSampling, Parameters.ySSampling);
            }

            Rectangle bounds = ResizeUtils.getDims(gtImage, resize);
            wr = bounds.width;
            hr = bounds.height;
            sUtils = new StackUtils(processingArea,
                    resize, wr, hr);

        }
        stack = new ImageStack(wr, hr);
    }

    /**
     * Instantiates new GTReader
     *
     * @param params        the parameters to work with
     * @param gtNameFromImg whether the gt names are derived from the image names
     * @param resize        if resizing will be done
     */
    public GTReader(Parameters params, boolean gtNameFromImg, boolean resize) {
        this(resize);
        this.gtNameFromImg = gtNameFromImg;
    }

    public ImagePlus getGT() {

        // Calling done() here runs get() again, so any IllegalArgumentException from reading is
        // shown to the user before the stack is handed out; the stack may still be partial or
        // empty.
        done(); //might have been cancelled already
        return gtResized;

    }

    @Override
    protected ImagePlus doInBackground() throws Exception {
        while ((gtImage = gtReader.getImage()) != null) {
            if (isCancelled()) {
                return null;
            }
            // Any type other than 8-bit gray stops the whole read with the RGB warning.
            if (gtImage.getType() != ImagePlus.GRAY8) {
                throw new IllegalArgumentException(StrDefs.RGB_GT_WARN);
            }

            if (resize) {

                gtImage.setProcessor(sUtils.resize(gtImage));
            }
            stack.addSlice(gtImage.getTitle(), gtImage.getProcessor());
            // The stack is reassigned after every slice, so gtResized always holds everything read
            // so far, even after a cancel.
            gtResized.setStack(stack);

        }
        return gtResized;
    }

    @Override
    protected void done() {

        try {
            get();
        } catch (InterruptedException | ExecutionException | IllegalArgumentException | CancellationException e) {
            // The reading error arrives wrapped in an ExecutionException.
            if (e.getCause() instanceof IllegalArgumentException) {
                IJ.showMessage(e.getCause().getMessage());
            } else {
                e.printStackTrace();
            }
        }
    }

}
