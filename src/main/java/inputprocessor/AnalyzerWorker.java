/*
 * Runs the Analysis pipeline on each slice of an image stack in the background, then reports on
 * the event dispatch thread. With a classifier, a slice is wrapped in an LBR,
 * background-corrected, colour-normalised and segmented with Weka; without one, a copy of the
 * slice is taken as already segmented. Each mask has its holes filled, is added to the output
 * stack and saved, and has its ROIs collected into one overlay on the input image. Slices that
 * leave rows in the system results table get per-slice parameters and a CSV row. In Analysis mode,
 * done() then charts the final diameter histogram.
 */
package inputprocessor;

import ZalteTra.IsletParameters;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.ParticleFilter;
import ZalteTra.RunningMode;
import ZalteTra.bgcorrector.BGCorrector;
import ZalteTra.bgcorrector.ParaboloidCorrector;
import ZalteTra.colorcorrector.ColorCorrector;
import ZalteTra.util.LBR;
import ZalteTra.util.RGB2Img;
import ZalteTra.util.ResultWriter;
import ZalteTra.util.RiccordiCSV;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.Overlay;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.filter.Binary;
import ij.process.ImageProcessor;

import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JFrame;
import javax.swing.SwingWorker;

import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.XChartPanel;

import segmentation.WekaGCSegmenter;

import weka.classifiers.AbstractClassifier;

/**
*	The SwingWorker of the Analysis mode. Executes the operations of the analysis outside the thread handling the GUI.
*
*/
public class AnalyzerWorker extends SwingWorker<ImagePlus, Void> {
	
    ImagePlus result;
    private final ImagePlus img;
    private ImageStack stackOut;
    /**
     * Field initializers read the static Parameters when the worker is built, so later changes to
     * them do not reach this worker.
     */
    private final BGCorrector bgCorrector = new ParaboloidCorrector(Parameters.bgRadius, Parameters.lightBackground,
            Parameters.bgPresmoothing);
    private final ColorCorrector colCorrector = new ColorCorrector();
    private final ParticleFilter filter = new ParticleFilter(Parameters.dXpixNorm,
            Parameters.dXpixNorm, Parameters.optMagnif);
    private final int nSlices;
    private AbstractClassifier classifier;

    private final int width;
    private final int height;

    /**
     * Holds the latest diameter histogram; it stays null when no slice yields results, and done()
     * reports that as "No islets found".
     */
    private int[] histRic;

    private final RunningMode mode;
    private int cnt = 0;
    private ImageCanvas canvas;
    
    public AnalyzerWorker(ImagePlus img, AbstractClassifier classifier, RunningMode mode){
        if (img == null)
            throw new IllegalArgumentException("input parameter equal to null");

        this.img = img;
        width = img.getWidth();
        height = img.getHeight();
        // Sized like the input because ImageStack only accepts slices of matching dimensions.
        stackOut = new ImageStack(width,height);
        this.classifier = classifier;
        this.mode = mode;
        nSlices = img.getNSlices();
        
        //initialize results table for valParams (evaluation of validation parameters)
        ResultsTable rt = ij.plugin.filter.Analyzer.getResultsTable();
        // Creates and registers a table when ImageJ has none, so the lookup in doInBackground
        // finds this same table.
        if (rt==null)
            rt = new ResultsTable();
        rt.setDefaultHeadings();
        ij.plugin.filter.Analyzer.setResultsTable(rt);

        // Writes the CSV header once, before any per-slice rows are appended.
        if (mode == RunningMode.ANALYSIS)
            RiccordiCSV.csvWriteHeader();
    }
    
    public AnalyzerWorker(ImagePlus img, RunningMode mode){
        this(img, null, mode);
    }

    /**
     * Both pixel sizes are pixel width divided by magnification; for example, pw 2.0 and magnif 4
     * give 0.5 µm per pixel.
     */
    private Calibration setCalibration(double pw, double magnif){
        Calibration cal = new Calibration();
        cal.setUnit("\u00b5m");
        cal.pixelWidth = pw / magnif;
        cal.pixelHeight = pw / magnif;
        return cal;
    }
    /* Computes segmentation and evaluation on background
       Executed in background, not on event dispatch thread
    */
    @Override
    protected ImagePlus doInBackground() throws Exception
    {
        boolean normalize = false;
        ImageStack stackIn = img.getStack();
        Overlay overlay = new Overlay();

        img.setOverlay(overlay);

        Calibration cal = setCalibration(Parameters.dXpixNorm, Parameters.optMagnif);
        IsletParameters islParams = new IsletParameters(cal, Parameters.thrDiam);

        //initialize results table for valParams (evaluation of validation parameters)
        ResultsTable rt = ij.plugin.filter.Analyzer.getResultsTable();
        if (rt==null)
            rt = new ResultsTable();
        // Clears rows from earlier runs so the counter checks below only see this run's results.
        rt.reset();
        rt.setDefaultHeadings();

        Binary filler = new Binary();
        filler.setup("fill holes", null);

        // ImageJ stacks are 1-based, hence idx+1 throughout; cancelling stops before the next
        // slice, and slices already done stay saved.
        for (int idx=0; idx<nSlices && !isCancelled(); idx++)
        {
            //Normalize & color correct
            LBR lbr;
            ImagePlus segmented;
            if (classifier!=null){
                lbr = new LBR(stackIn.getProcessor(idx+1), Parameters.inventBlue, normalize);

                lbr = bgCorrector.correct(lbr);

                ImageStack result = colCorrector.normalize(lbr);
                ImagePlus normalized = new ImagePlus(stackIn.getSliceLabel(idx+1),result);
                // The RGB composite is only for display, and it replaces the input slice only when
                // showNormalized is set.
                ImageProcessor ip = RGB2Img.stack2color(result);
                if(Parameters.showNormalized){
                    stackIn.setProcessor(ip, idx+1);
                    img.setStack(stackIn);
                }

                //Segment
                WekaGCSegmenter segmenter = new WekaGCSegmenter(classifier, width, height);
                segmented = segmenter.getSegmentationOfFloatStack(normalized);
            }
            else
                segmented = new ImagePlus(stackIn.getSliceLabel(idx+1), stackIn.getProcessor(idx+1).duplicate());

            //fill holes
            segmented.setCalibration(cal);
            ImageProcessor ips = segmented.getProcessor();
            //fill works on the foreground: islets black unless black background is set
            if (!Prefs.blackBackground)
                ips.invert();
            filler.run(ips);
            // The same processor is stored in stackOut and saved, so both hold the filled and
            // possibly inverted mask.
            stackOut.addSlice(segmented.getTitle(), ips);

            ResultWriter.saveImage(segmented, Key.OUTPUT_A);

            // ROIs go into the overlay already set on img and are tagged with this slice's 1-based
            // number.
            RoiGetter roiGetter = new RoiGetter(segmented, overlay, Parameters.thrDiam, idx+1);
            roiGetter.getRois();

            //calculate params for every single slice
            //necessario almeno una isola per ricevere risultati
            //if th=100 for example => zero islets and no output 
            if (rt.getCounter() > 0){
                // hDiam of this slice becomes histRic and is written with its parameters as one
                // CSV row keyed by the slice title.
                islParams.paramsEval(idx);
                histRic = islParams.hDiam;

                ResultWriter.csvWrite(RiccordiCSV.csvCellProcessors(),
                        RiccordiCSV.csvData(segmented.getTitle(), islParams.getOutputRT(), Arrays.asList(histRic), true));
            }
        }
        if (mode == RunningMode.ANALYSIS){
            if (rt.getCounter() > 0){ 
                // Overwrites the last slice's histogram with the one computed over all slices,
                // which is the one done() charts.
                islParams.paramsEval();   // compute global params over all the slices
                histRic = islParams.hDiam;																		
            }
        }
        // The masks keep the input title; done() stores them in result via get().
        return new ImagePlus(img.getTitle(), stackOut);
    }

    /* Executed in event dispatching thread after doInBackground() done*/
    @Override
    protected void done()
    {
        try {
            // get() rethrows failures from doInBackground as ExecutionException, and throws
            // CancellationException if the worker was cancelled.
            result = get();
            if(mode == RunningMode.ANALYSIS){
                if (histRic != null){
                    CategoryChart chart = new Histogram().getHistogram(histRic, "Histogram of Islet diameters");
                    JFrame h = new JFrame();
                    h.add(new XChartPanel<>(chart));
                    h.pack();
                    h.setTitle("Histogram");
                    h.addKeyListener(IJ.getInstance());
                    h.setVisible(true);
                    // Registering the frame lists it among ImageJ's windows.
                    WindowManager.addWindow(h);
                } else {
                    IJ.error("No islets found, check threshold");
                }
            }
            
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            IJ.error("Analysis failed: " + e.getMessage());
        } catch (CancellationException e) {
            // cancelled: the slices analysed so far stay saved
        }
    }

    /**
     * Stays null until done() has received a result.
     */
    public ImagePlus getSegmented(){
        return result;
    }
    public int[] getHistogram(){
        return histRic;
    }
}
