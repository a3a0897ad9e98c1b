/*
 * Runs whole analyses on saved test images and checks the results in several places: the CSV rows,
 * the mask and histogram files, the overlay outlines and the title of the total histogram window.
 * Runs finish on another thread, so the tests poll for a message or a file before reading results.
 * Parameters is static, so setUp resets every setting that a test changes.
 */
package inputprocessor;

import static inputprocessor.TestData.*;
import static org.junit.Assert.*;

import ZalteTra.IsletPlus;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;
import ZalteTra.util.ResultWriter;
import ZalteTra.util.RiccordiCSV;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.measure.ResultsTable;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.knowm.xchart.XChartPanel;

public class AnalysisTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File in, out;
    private Messages messages;

    @Before
    public void setUp() throws Exception {
        in = tmp.newFolder("run1");
        out = tmp.newFolder("out");
        Parameters.setPath(Key.IN_ANALYSIS, in.getPath());
        Parameters.setPath(Key.OUTPUT_A, out.getPath());
        // At 4 µm per pixel, 80, 128 and 224 µm islets are 20, 32 and 56 pixels wide.
        Parameters.dXpixNorm = 4;
        Parameters.thrDiam = 50;
        Parameters.test = false;
        Parameters.useClassifier = true;
        messages = new Messages();
    }

    private List<String> csv() throws Exception {
        return Files.readAllLines(new File(out, StrDefs.ANALYSIS_CSV + "run1.csv").toPath());
    }

    private AVProcessor analyse() throws Exception {
        save(islets(CIRCLES_1), in, "a1");
        save(islets(CIRCLES_2), in, "a2");
        Parameters.setPath(Key.CLASSIFIER_NAME, classifier(tmp.getRoot(), true).getPath());
        AVProcessor av = new AVProcessor(RunningMode.ANALYSIS);
        av.run();
        // run returns before processing ends, so the test waits for the finished message.
        waitFor(() -> messages.text().contains(StrDefs.FINISHED_A));
        return av;
    }

    /**
     * Sums (d / 150) cubed, the sphere IEQ of round islets with the given diameters.
     */
    private static double ieq(double... diameters) {
        double sum = 0;
        for (double d : diameters)
            sum += Math.pow(d / 150, 3);
        return sum;
    }

    /** the chart title of the newest total histogram window */
    private static String histogramTitle() {
        // Keeps the last matching window, since windows from earlier runs can still be listed.
        String title = null;
        for (Frame f : Frame.getFrames())
            if (f.getTitle().equals("All valid images"))
                title = ((XChartPanel<?>) ((JFrame) f).getContentPane().getComponent(0)).getChart().getTitle();
        return title;
    }

    @Test
    public void analysisWritesCountsIEQHistogramsAndMasks() throws Exception {
        AVProcessor av = analyse();
        waitFor(() -> new File(out, "run1_histogram.png").exists());
        List<String> rows = csv();
        // One header row plus one row per image.
        assertEquals(3, rows.size());
        String[] r1 = rows.get(1).split(","), r2 = rows.get(2).split(",");
        assertEquals("a1", r1[0]);
        assertEquals("y", r1[3]);
        assertEquals("islets.model.gz", r1[4]);
        // Column 10 is the islet count, 11 and 12 are the ellipsoid and sphere IEQ, and 13 to 19
        // are the seven diameter classes.
        assertEquals("2", r1[10]);
        assertEquals(ieq(80, 128), Double.parseDouble(r1[12]), 0.1 * ieq(80, 128));
        assertEquals(ieq(80, 128), Double.parseDouble(r1[11]), 0.1 * ieq(80, 128));
        // 80 µm falls in 50-100 and 128 µm in 100-150.
        assertEquals("1,1,0,0,0,0,0", String.join(",", java.util.Arrays.copyOfRange(r1, 13, 20)));
        assertEquals("a2", r2[0]);
        assertEquals(ieq(224, 80), Double.parseDouble(r2[12]), 0.1 * ieq(224, 80));
        // 224 µm falls in 200-250, the fourth class.
        assertEquals("1,0,0,1,0,0,0", String.join(",", java.util.Arrays.copyOfRange(r2, 13, 20)));

        ImagePlus mask = IJ.openImage(new File(out, "a2_mask.png").getPath());
        int islet = 0;
        for (int i = 0; i < W * H; i++)
            islet += mask.getProcessor().get(i) == (Prefs.blackBackground ? 255 : 0) ? 1 : 0;
        // Islets of 224 and 80 µm at 4 µm per pixel are circles of radius 28 and 10 pixels.
        assertEquals(Math.PI * (28 * 28 + 10 * 10), islet, 40);
        assertTrue(new File(out, "run1_a1_histogram.png").exists());
        assertEquals("2 incl. of 2 total", histogramTitle());
        // the outlines of each image are drawn on its own slice
        assertEquals(4, av.img.getOverlay().size());
        // The fourth outline belongs to a2, the second slice.
        assertEquals(2, av.img.getOverlay().get(3).getPosition());
        // The first outline is a1's 80 µm islet, a circle of radius 10 pixels.
        assertEquals(Math.PI * 10 * 10, av.img.getOverlay().get(0).getContainedPoints().length, 30);

        // closing the total histogram closes only its window
        for (Frame f : Frame.getFrames())
            if (f.getTitle().equals("All valid images") && f.isDisplayable()) {
                SwingUtilities.invokeAndWait(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
                assertFalse(f.isDisplayable());
            }
        assertTrue(av.img.getWindow().isVisible());
    }

    @Test
    public void totalValidRowLeavesItsDescriptorsBlank() throws Exception {
        ResultsTable rt = new ResultsTable();
        rt.incrementCounter();
        rt.addValue("Islet No", 3);
        rt.addValue("totIEQEll", 0.5);
        rt.addValue("totIEQSph", 0.25);
        RiccordiCSV.csvWriteHeader();
        ResultWriter.csvWrite(RiccordiCSV.csvCellProcessors(),
                RiccordiCSV.csvData("Total valid", rt, Arrays.asList(new int[]{2, 1, 0, 0, 0, 0, 0}), true));
        // The total row has eight empty cells from Date to Operator, then the 50.0 µm threshold.
        assertEquals("Total valid,,,,,,,,,50.0,3,0.5,0.25,2,1,0,0,0,0,0", csv().get(1));
    }

    @Test
    public void doubleClickExcludesAndIncludesAnImage() throws Exception {
        AVProcessor av = analyse();
        waitFor(() -> new File(out, "run1_histogram.png").exists());
        IsletPlus img = av.img;
        // A click count of 2 is what mouseToggleValid reacts to.
        Runnable doubleClick = () -> img.mouseToggleValid.mouseClicked(
                new MouseEvent(img.getCanvas(), MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
        // Slice 1 is a1, so this double click excludes it.
        img.setSlice(1);
        SwingUtilities.invokeAndWait(doubleClick);
        List<String> rows = csv();
        // The rewritten CSV lists the included a2 before the excluded a1.
        assertTrue(rows.get(1).startsWith("a2,"));
        assertTrue(rows.get(2).startsWith("a1,"));
        assertEquals("n", rows.get(2).split(",")[3]);
        assertTrue(new File(out, "run1_a1_histogram_excl.png").exists());
        assertFalse(new File(out, "run1_a1_histogram.png").exists());
        assertEquals("1 incl. of 2 total", histogramTitle());

        // A second double click includes a1 again and restores its row and file name.
        SwingUtilities.invokeAndWait(doubleClick);
        assertTrue(csv().get(1).startsWith("a1,"));
        assertEquals("y", csv().get(2).split(",")[3]);
        assertTrue(new File(out, "run1_a1_histogram.png").exists());
        assertEquals("2 incl. of 2 total", histogramTitle());
    }

    @Test
    public void missingClassifierIsReported() throws Exception {
        save(islets(CIRCLES_1), in, "a1");
        // No file is created at this path.
        Parameters.setPath(Key.CLASSIFIER_NAME, new File(tmp.getRoot(), "none.model").getPath());
        new AVProcessor(RunningMode.ANALYSIS).run();
        assertTrue(messages.text().contains("Classifier not found"));
    }

    @Test
    public void thresholdAboveEveryIsletIsReported() throws Exception {
        // 500 µm exceeds the largest test islet of 224 µm.
        Parameters.thrDiam = 500;
        analyse();
        assertTrue(messages.text().contains("No islets found, check threshold"));
    }

    @Test
    public void emptyInputFolderIsReported() throws Exception {
        // The input folder exists but nothing was saved to it.
        new AVProcessor(RunningMode.ANALYSIS).run();
        assertTrue(messages.text().contains("No images found in " + in.getPath()));
    }

    @Test
    public void withoutClassifierEachMaskSliceIsMeasuredUnderItsLabel() throws Exception {
        IsletPlus img = new IsletPlus("masks");
        img.setStack(stack("m1", mask(CIRCLES_1), "m2", mask(CIRCLES_2)));
        Parameters.test = true;
        Parameters.useClassifier = false;
        AVProcessor av = AVProcessor.testAnalysis(img, "");
        av.run();
        // The classes combine both masks: 80 µm twice in 50-100, 128 µm in 100-150 and 224 µm in
        // 200-250.
        assertArrayEquals(new int[]{2, 1, 0, 1, 0, 0, 0}, av.getHistogramData());
        // the worker's own done() follows on the event queue
        waitFor(() -> messages.count(StrDefs.FINISHED_A) == 2);
        List<String> rows = csv();
        assertTrue(rows.get(1).startsWith("m1,"));
        assertTrue(rows.get(2).startsWith("m2,"));
        assertTrue(new File(out, "m2_mask.png").exists());
    }
}
