package inputprocessor;

import ZalteTra.Parameters;

import genex.lib.imagereader.ImageReader;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.ColorProcessor;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.SwingWorker;

/**
 * Reads the input images according to parameters
 */
public class ImgReaderWorker extends SwingWorker<ImageStack, Void> {

    private ImagePlus img;
    private ImagePlus input;
    private ImagePlus gt;
    private int wr, hr; //image, slice width and height

    private int nGTs;
    private List<String> gtNames = new LinkedList<>();

    private boolean nFileError = false;
    private boolean dimsDiffer = false;
    private boolean exception = false;
    private StackUtils sUtils;
    private boolean resize;

    //support for sequential reading of multiple images with/without gts
    private ImageReader imgReader;

    private Roi processingArea = null;

    /**
     * Instantiates new ImgReaderWorker without GTs
     *
     * @param resize    if resizing will be done
     * @param imgReader the data reader
     * @param img       the image to read into
     * @param input     the first input image
     */

    public ImgReaderWorker(boolean resize, ImageReader imgReader, ImagePlus img, ImagePlus input) {
        this.img = img;
        this.input = input;
        this.resize = resize;
        this.imgReader = imgReader;
        if (resize) {
            processingArea
                    = ResizeUtils.getSubsamplingRoi(input, Parameters.xSSampling, Parameters.ySSampling);
        }

        Rectangle bounds = ResizeUtils.getDims(input, resize);
        wr = bounds.width;
        hr = bounds.height;
        sUtils = new StackUtils(processingArea,
                resize, wr, hr);
    }

    /**
     * Instantiates new ImgReaderWorker with GTs
     *
     * @param resize    if resizing will be done
     * @param imgReader the data reader
     * @param img       the image to read into
     * @param input     the first input image
     * @param names     the eligible GT file names to associate with the images
     */
    public ImgReaderWorker(boolean resize, ImageReader imgReader, ImagePlus img, ImagePlus input, String[] names) {

        this(resize, imgReader, img, input);
        //turn into a list to remove items that have been processed
        //filter out null items (otherwise they count as elements)
        gtNames = Arrays.stream(names)
                .filter(s -> (s != null))
                .collect(Collectors.toCollection(LinkedList::new));

        nGTs = gtNames.size();

    }

    /**
     * Inspects if a file has an associated gt
     *
     * @param title the title of the file
     * @return true if a matching gt name was found
     */
    private boolean hasGTFile(String title) {
        return hasGTFile(title, true);
    }

    /**
     * Inspects if a file has an associated gt
     *
     * @param title  the title of the file
     * @param remove true if gt name found should be removed from the names
     *               list
     * @return true if a matching gt name was found
     */
    private boolean hasGTFile(String title, boolean remove) {
        boolean result = false;
        String lcTitle = title.toLowerCase();

        // gtNames starts as an empty list, so without names no image is ever matched.
        if (gtNames == null || gtNames.isEmpty()) {
            return result;
        }

        //gt are in array of filtered names (null removed)
        for (Iterator<String> gtName = gtNames.iterator(); gtName.hasNext(); ) {
            String s = gtName.next();
            if (s == null) {
                break;
            }
            String n = s.toLowerCase();
            // Matching is case-insensitive substring: title "a1" matches "gt_A1.tif" but also
            // "gt_a10.tif", and the first match in list order wins.
            if (n.contains(lcTitle)) {
                result = true;
                if (remove) {
                    // Removing the matched name means each gt file pairs with at most one image.
                    gtName.remove();
                }
                break;

            }

        }
        return result;
    }

    /**
     * Get stack slice by image, resizing it if required
     *
     * @param input the image slice
     * @param stack the stack to add the image to
     * @return the stack with the slice added
     * @throws IllegalArgumentException if dimension errors occur
     */
    private ImageStack getInputSlice(ImagePlus input, ImageStack stack) throws IllegalArgumentException {
        ImagePlus slice = new ImagePlus(input.getTitle(), input.getProcessor());
        if (resize) {
            slice.setProcessor(sUtils.resize(input));

        }


        try {
            stack.addSlice(slice.getTitle(), slice.getProcessor());
            return stack;
        } catch (IllegalArgumentException e) {
            throw e;
        }

    }

    @Override
    protected ImageStack doInBackground() throws Exception {

        ImageStack stack = new ImageStack(wr, hr);


        //set a global switch
        if (hasGTFile(input.getTitle(), false)) {
            Parameters.gtFromImageName = true;
        } else {
            Parameters.gtFromImageName = false;
        }
        while (input != null) {

            // Non-colour images are skipped silently and do not count towards the image total.
            if (input.getProcessor() instanceof ColorProcessor) {

                if (Parameters.gtFromImageName) {
                    //with name-based matching, only add images that have a gt
                    if (hasGTFile(input.getTitle())) {

                        stack = getInputSlice(input, stack);

                    }
                } else {
                    stack = getInputSlice(input, stack);
                }
            }
            // The first image was passed in by the caller, so the reader is only asked for the
            // images after it.
            input = imgReader.getImage();
        }

        if (stack != null) {
            int nImages = stack.getSize();

            if (nGTs > 0) {
                // Only checked when gt names were given; a count mismatch ends the read with an
                // error shown in done().
                if (nImages != nGTs) {
                    throw new IllegalStateException("Number of images and GT files does not match!");
                }
            }
            img.setStack(stack);
            return stack;

        } else {
            throw new IllegalStateException("Could not read input images-empty directory?");

        }
    }

    @Override
    protected void done() {
        try {
            // On failure img keeps its previous stack and wasException() reports true only for
            // state or argument errors.
            img.setStack(get());
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            if (e instanceof ExecutionException) {
                Throwable cause = e.getCause();
                if (cause instanceof IllegalStateException
                        || cause instanceof IllegalArgumentException) {
                    exception = true;
                    IJ.error(e.getCause().getMessage());
                } else {
                    e.printStackTrace();
                }
            } else {
                if (!(e instanceof CancellationException)) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Gets the imagePlus
     *
     * @return the ImagePlus
     */
    public ImagePlus getImg() {
        return img;
    }

    public boolean wasException() {
        return exception;
    }


}
