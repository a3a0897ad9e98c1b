package inputprocessor;

import ZalteTra.GT;
import ZalteTra.IsletParameters;
import ZalteTra.IsletPlus;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;
import ZalteTra.util.RGB2Img;
import ZalteTra.util.ResultWriter;
import ZalteTra.util.RiccordiCSV;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.Overlay;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.filter.Binary;
import ij.process.ImageProcessor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.knowm.xchart.BitmapEncoder;
import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.SwingWrapper;
import org.knowm.xchart.XChartPanel;

import segmentation.WekaGCSegmenter;

import weka.classifiers.AbstractClassifier;

/**
 * This class handles the images processing operations for both the Analysis and Validation mode.
 */
public class AVProcessor {
    
    /**
     * gt stays null in analysis mode, and is read only for validation.
     */
    private ImagePlus gt;
    private ImagePlus segmented;
    private ImagePlus validation;
    public IsletPlus img;
    
    private ImagePlus histImgs;
    
    private String classifierPath;
    
    private final RunningMode mode;
    private ImageStack stackOut;
    
    private int nSlices;
    private int width;
    private int height;
    private AbstractClassifier classifier;
    
    private ResultsTable outputRT;
    
    private String[] sliceLabels;
    
    private Worker worker;
    
    /*The total histogram*/
    private int[] histTot;
    private JPanel hPanel;
    /*The JFrame handling the plot of the total histogram*/
    private JFrame histFrame = null;
    /*The partial histograms of the valid images*/
    public List<int[]> histograms = new ArrayList<>();
    
    /**
     * Default constructor, uses the Validation mode
     */
    public AVProcessor(){
        this(RunningMode.VALIDATION);
    }
    
    /**
     * Constructs the AVProcessor
     * @param mode
     */
    public AVProcessor(RunningMode mode){
        this.mode = mode;
        // The classifier path is read once here. A later change to the parameter has no effect on
        // this processor.
        classifierPath = Parameters.getPath(Key.CLASSIFIER_NAME);
        
        // Runs on every construction, so each new analysis-mode processor writes the CSV header
        // again.
        initRT();
    }
    
    /**
     * Reuses ImageJ's shared Analyzer results table, creating one if there is none, and registers
     * it. The per-slice rt.getCounter() checks in the worker read the rows that end up in this
     * shared table.
     */
    private void initRT(){
        //initialize results table for valParams (evaluation of validation parameters)
        ResultsTable rt = ij.plugin.filter.Analyzer.getResultsTable();
        if (rt==null)
            rt = new ResultsTable();
        rt.setDefaultHeadings();
        ij.plugin.filter.Analyzer.setResultsTable(rt);

        if (mode == RunningMode.ANALYSIS)
            RiccordiCSV.csvWriteHeader();
    }
    
    /**
     * Constructor used for testing, sets gt, img and classifier path without asking it from the Processor.
     * @param mode
     * @param img
     * @param gt
     * @param classifierPath
     */
    private AVProcessor(RunningMode mode, IsletPlus img, ImagePlus gt, String classifierPath){
        if (img == null)
            throw new IllegalArgumentException("input parameter equal to null");
        // Resets GT's map before the test processor is built, as run() does in validation mode.
        GT.resetMap();
        this.mode = mode;
        this.gt = gt;
        this.img = img;
        this.classifierPath = classifierPath;

        width = img.getWidth();
        height = img.getHeight();
        stackOut = new ImageStack(width,height);
        nSlices = img.getNSlices();
        
        initRT();
    }
    
    /**
     * Creates an AVProcessor and returns it
     * @param img
     * @param classifierPath
     * @return
     */
    public static AVProcessor testAnalysis(IsletPlus img, String classifierPath){
        return new AVProcessor(RunningMode.ANALYSIS, img, null, classifierPath);
    }
    
    /**
     * Creates an AVProcessor and returns it
     * @param img
     * @param gt
     * @param classifierPath
     * @return
     */
    public static AVProcessor testValidation(IsletPlus img, ImagePlus gt, String classifierPath){
        return new AVProcessor(RunningMode.VALIDATION, img, gt, classifierPath);
    }
    
    /**
     * Evaluates the total histogram by summing all the valid histograms
     * @param valid
     * @return the number of valid images
     */
    private int evalHistogram(List<Boolean> valid){
        // Pairs valid and histograms by position, so valid needs at least as many entries as
        // histograms or next() throws. Example: histograms [1,2] and [3,0] with valid [true,false]
        // give histTot [1,2] and return 1.
        int cnt = 0;
        Iterator<Boolean> itValid = valid.iterator();
        Iterator<int[]> itHist = histograms.iterator();
        
        // histTot must already be set, because its length sizes the new array. The new array
        // starts at zero, so earlier totals are not counted twice. It also leaves the array stored
        // in histograms untouched, since histTot may be one of them.
        histTot = new int[histTot.length];
        
        while (itHist.hasNext()){
            int[] h = itHist.next();
            if (itValid.next()){
                cnt++;
                //add each histogram value to the corresponding total histogram value
                for (int i = 0; i < h.length; i++)
                    histTot[i] += h[i];
            }
        }
        return cnt;
    }
    
    /**
     * Updates the descriptors and the histogram when the checkbox of an image is toggled
     * @param valid
     * @param sliceIdx
     */
    public void handleImageToggle(List<Boolean> valid, int sliceIdx){
        
        //TODO: wait if worker not done
        
        RiccordiCSV.csvWriteHeader();
        // Rewrites the whole CSV, header first, with only the slices marked valid. Needs
        // sliceLabels, outputRT and histFrame, which exist only after the worker has finished and
        // done() has shown the chart.
        RiccordiCSV.saveDescriptors(sliceLabels, outputRT, histograms, valid);
        
        if (valid.get(sliceIdx))
            Histogram.setValid(sliceLabels[sliceIdx]);
        else
            Histogram.setInvalid(sliceLabels[sliceIdx]);
        int cnt = evalHistogram(valid);

        //after toggling an image, update histogram
        histFrame.remove(hPanel);
        String title = Integer.toString(cnt)+ " incl. of " + Integer.toString(histograms.size()) + " total";
        hPanel = getHistogramPanel(histTot,title);
        histFrame.add(hPanel);
        histFrame.repaint();
        histFrame.revalidate();
        
        //save updated histogram
        BufferedImage image = getHistogramBuffered(histTot,title);
        String path = Paths.get(Parameters.getPath(Key.OUTPUT_A), "histogram.png").toString();
        try {
            // ImageIO.write returns false rather than throwing when no PNG writer is available.
            boolean result = ImageIO.write(image, "png", new File(path));
            if (!result)
                IJ.showMessage("Histogram not saved");
        } catch (IOException e) {
            IJ.error("Histogram not saved");
        }
    }

    /**
     * The SwingWorker of the AVProcessor. Manages the execution of the operations.
     */
    private class Worker extends SwingWorker<Void, Void>{

        /*Computes segmentation and evaluation. When processing finished, shows histogram */
        @Override
        protected Void doInBackground() throws Exception
        {
            // Runs off the event dispatch thread. The fields it sets (sliceLabels, histTot,
            // histograms, validation) are read later on the event thread.
            ImageStack hStack=null;
            ImageStack stackIn = img.getStack();
            // Kept so handleImageToggle can map a toggled slice to its label.
            sliceLabels  = stackIn.getSliceLabels();
            Overlay overlay = new Overlay();
            
            img.setOverlay(overlay);

            // Pixel size is dXpixNorm / optMagnif in µm. For example, 6.45 / 10 gives 0.645 µm per
            // pixel.
            Calibration cal = setCalibration(Parameters.dXpixNorm, Parameters.optMagnif);
            IsletParameters islParams = new IsletParameters(cal, Parameters.thrDiam);

            //initialize results table for valParams (evaluation of validation parameters)
            ResultsTable rt = ij.plugin.filter.Analyzer.getResultsTable();
            if (rt==null)
                rt = new ResultsTable();
            // Cleared so only rows from this run count in the rt.getCounter() checks.
            rt.reset();
            rt.setDefaultHeadings();

            Binary filler = new Binary();
            // Set up once and reused for every slice.
            filler.setup("fill holes", null);
            
            // Built even without a classifier, but used only when one is loaded.
            WekaGCSegmenter segmenter = new WekaGCSegmenter(classifier, width, height);
            IsletNormalizer normalizer = null;

            if (classifier!=null){
                normalizer = new IsletNormalizer();
            }
            
                
            // Stops between slices when cancelled. ImageStack slices are 1-based, hence idx+1.
            for (int idx=0; idx<nSlices && !isCancelled(); idx++)
            {
                ImagePlus segmented;
                //Normalize & color correct
                if (classifier!=null){
                    ImageProcessor ip = stackIn.getProcessor(idx+1);
                    String sliceLabel = stackIn.getSliceLabel(idx+1);
                    
                    ImagePlus normalized = normalizer.getNormalized(ip, sliceLabel);
                        
                    ImageProcessor ipRGB = RGB2Img.stack2color(normalized.getStack());
                    
                    if(Parameters.showNormalized){
                        // Replaces the input slice in img with the normalized colour image, so the
                        // displayed image changes.
                        stackIn.setProcessor(ipRGB, idx+1);
                        img.setStack(stackIn);
                    }

                    //Segment
                    segmented = segmenter.getSegmentationOfFloatStack(normalized);
                }
                else
                    segmented = new ImagePlus(stackIn.getSliceLabel(idx+1), stackIn.getProcessor(idx+1).duplicate());
                
                segmented.setCalibration(cal);
                //fill holes
                ImageProcessor ips = segmented.getProcessor();
                //fill works on the foreground: islets black unless black background is set
                if (!Prefs.blackBackground)
                    ips.invert();
                filler.run(ips);
                // stackOut collects the filled masks. In validation they become one image compared
                // against gt.
                stackOut.addSlice(segmented.getTitle(), ips);

                ResultWriter.saveImage(segmented, Key.OUTPUT_A);

                RoiGetter roiGetter = new RoiGetter(segmented, overlay, Parameters.thrDiam, idx+1);
                roiGetter.getRois();

                //calculate params for every single slice
                //necessario almeno una isola per ricevere risultati
                //if th=100 for example => zero islets and no output 
                if (rt.getCounter() > 0){
                    islParams.paramsEval(idx);
                    histTot = islParams.hDiam;
                    // The islet count is the sum of the diameter bins. For example, [2,5,1] gives
                    // "8 islets".
                    int islets = IntStream.of(histTot).sum();
                    String title = segmented.getTitle() + ": " + Integer.toString(islets)+" islets";
                    BufferedImage bImg = getHistogramBuffered(histTot, title);
                    ImagePlus hImage = new ImagePlus(Integer.toString(idx), bImg);
                    
                    // Sized from the first chart image, which assumes every chart image has the
                    // same size.
                    if (hStack == null)
                        hStack = new ImageStack(hImage.getWidth(), hImage.getHeight());
                    hStack.addSlice(hImage.getProcessor());
                    
                    if(mode == RunningMode.ANALYSIS){
                        // Only slices with results are added, in slice order.
                        histograms.add(histTot);
                    
                        outputRT = islParams.getOutputRT();
                        RiccordiCSV.saveDescriptors(stackIn.getSliceLabel(idx+1), outputRT, histTot);
                        // Named after the last part of the input path plus the slice title. For
                        // example, input folder run1 and slice img01 give "run1_img01".
                        String fn = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString()+ "_" +
                                                segmented.getTitle();
                        try {
                            new Histogram(1, Parameters.thrDiam).saveHistogram(histTot,fn,title);
                        } catch (Exception e) {
                            // Only an IOException gets a message. Other exceptions are dropped and
                            // the loop goes on.
                            if (e instanceof IOException)
                                IJ.error("Histogram "+fn+" not saved");
                        }
                    }
                }
            }
            if (hStack != null) {
                histImgs = new ImagePlus("histograms", hStack);
                histImgs.show();
            }
            switch(mode){
                case ANALYSIS:
                    if (rt.getCounter() > 0){ 
                        // Replaces the last per-slice histogram with the one over all slices.
                        islParams.paramsEval();   // compute global params over all the slices
                        histTot = islParams.hDiam;
                    }
                    break;
                case VALIDATION:
                    // This is the AVProcessor field. The loop's local variable of the same name is
                    // out of scope here.
                    segmented = new ImagePlus(img.getTitle(), stackOut);
                    validation = new Validator(gt, segmented).getValidation();
                    validation.setTitle(validation.getTitle()+" validation map");
                    // Parameters.test keeps windows from opening.
                    if(!Parameters.test)
                        validation.show();
                    break;
                default:
                    break;
            }
            return null;
        }

        /* Executed in event dispatching thread after doInBackground() done*/
        @Override
        protected void done()
        {
            // get() rethrows any exception from doInBackground as an ExecutionException.
            try {
                get();
                if(mode == RunningMode.ANALYSIS){
                    if (!Parameters.test && histTot!=null) {
                        // Every histogram counts as included at first, so both numbers match, for
                        // example "4 incl. of 4 total".
                        String title = Integer.toString(histograms.size())+ " incl. of " +
                                      Integer.toString(histograms.size()) + " total";
                        hPanel = getHistogramPanel(histTot,title);
                        histFrame = getHistogramChart(hPanel, "All valid images");
                        histFrame.setVisible(true);
                        // Registered so ImageJ's Window menu lists the frame.
                        WindowManager.addWindow(histFrame);
                    } else {
                        IJ.error("No islets found, check threshold");
                    }
                }
                
                IJ.showMessage((mode == RunningMode.ANALYSIS) ? StrDefs.FINISHED_A : StrDefs.FINISHED);
                
                if(mode == RunningMode.ANALYSIS){
                    
                    // After processing, clicks toggle slice validity. Before that, they switch
                    // contours as set in run().
                    img.addClickListener(img.mouseToggleValid);
                    
                    //save analysis
                    if (histFrame != null){
                        try {
                            String fn = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString();
                            String title = Integer.toString(histograms.size())+ " incl. of " +
                                           Integer.toString(histograms.size())+" total";
                            new Histogram(nSlices, Parameters.thrDiam).saveHistogram(histTot,fn,title);
                        } catch (Exception e) {
                            if (e instanceof IOException)
                                IJ.error("Histogram not saved");
                        }
                    }
                    
                }
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                IJ.error("Processing failed: " + e.getMessage());
            }
        }
    }
        
    /**
     * Loads the images and the classifier, then starts the worker
     */
    public void run(){
        // In test mode the image and gt come from the test constructor. Otherwise Processor loads
        // them, and any loading exception ends run() with no message.
        if(!Parameters.test){
            Processor processor = new Processor(mode);
            if(mode == RunningMode.VALIDATION){
                gt = processor.getGT();
                GT.resetMap();

                try {
                    // Only images whose slice labels match the ground truth are requested.
                    img = (IsletPlus)processor.getImg(gt.getStack().getSliceLabels());
                } catch (Exception e){
                    return;
                }
            }
            else{
                try {
                    img = (IsletPlus)processor.getImg();
                    img.setAVProcessor(this);
                    img.addClickListener(img.mouseSwitchContours);
                } catch (Exception e) {
                    return;
                }
            }
        }
        
        // Reached in test mode, or when loading returned no image.
        if (img == null)
            throw new IllegalArgumentException("input parameter equal to null");

        width = img.getWidth();
        height = img.getHeight();
        stackOut = new ImageStack(width,height);
        nSlices = img.getNSlices();
        
        try {
            // The classifier is loaded before the worker starts. If loading fails, no worker is
            // created.
            if (Parameters.useClassifier)
                classifier = new ClassifierLoader(classifierPath).getClassifier();
            else
                classifier = null;
            worker = new Worker();
            worker.execute();
            
        } catch (IOException e) {
            IJ.error("Classifier not found");
        }
    }
    
    /**
     * @return the validation map
     */
    public ImagePlus getValidationMap(){
        // worker exists only after run() has started it. Calling done() directly blocks in get()
        // until the background work ends, and repeats done()'s messages and windows.
        worker.done();
        return validation;
    }
    
    /**
     * @return the total histogram data
     */
    public int[] getHistogramData(){
        // Same rule as getValidationMap: call only after run() has started the worker.
        worker.done();
        return histTot;
    }
    
    /**
     * Sets calibration
     * @param pw pixel width
     * @param magnif magnif
     * @return
     */
    private Calibration setCalibration(double pw, double magnif){
        Calibration cal = new Calibration();
        cal.setUnit("\u00b5m");
        cal.pixelWidth = pw / magnif;
        cal.pixelHeight = pw / magnif;
        return cal;
    }
    
    /**
     * Generates the histogram chart and returns it as a BufferedImage
     * @param histogram
     * @param title
     * @return
     */
    private BufferedImage getHistogramBuffered(int[] histogram, String title){
        CategoryChart chart = new Histogram(nSlices, Parameters.thrDiam).getHistogram(histogram, title);
        return BitmapEncoder.getBufferedImage(chart);
    }
    
    /**
     * Generates the histogram chart and returns it as a JPanel
     * @param histogram
     * @param title
     * @return
     */
    private JPanel getHistogramPanel(int[] histogram, String title){
        CategoryChart chart = new Histogram(nSlices, Parameters.thrDiam).getHistogram(histTot, title);
        return new XChartPanel(chart);
    }
    
    /**
     * Generates the histogram chart and returns it as a JFrame
     * @param histogram
     * @param title
     * @return
     */
    private JFrame getHistogramChart(int[] histogram, String title){
        CategoryChart chart = new Histogram(nSlices, Parameters.thrDiam).getHistogram(histTot, title);
        JFrame h = new SwingWrapper(chart).displayChart();
        h.setTitle(title);
        // Forwards key presses to ImageJ so its shortcuts still work while the chart has focus.
        h.addKeyListener(IJ.getInstance());
        return h;
    }
    
    /**
     * Puts the panel in a JFrame and returns it
     * @param histogramPanel
     * @param title
     * @return
     */
    private JFrame getHistogramChart(JPanel histogramPanel, String title){
        JFrame frame = new JFrame(title);
        // Closing disposes the frame instead of only hiding it.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.add(histogramPanel);
        frame.pack();
        frame.setVisible(true);
        return frame;
    }
}
