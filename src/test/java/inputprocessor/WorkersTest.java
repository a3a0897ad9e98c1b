/*
 * Tests the background workers that normalize, segment and measure image stacks, and the reading
 * of folders with subsampling. setUp points the static Parameters paths at a fresh input folder
 * named run2 and an output folder. Each test then starts a worker or reader and checks the
 * histogram, the measurement CSV in the output folder, the saved masks, the normalized values or
 * the read sizes.
 */
package inputprocessor;

import static inputprocessor.TestData.*;
import static org.junit.Assert.*;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;

import ij.ImagePlus;
import ij.ImageStack;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File out;

    @Before
    public void setUp() throws Exception {
        out = tmp.newFolder("out");
        Parameters.setPath(Key.IN_ANALYSIS, tmp.newFolder("run2").getPath());
        Parameters.setPath(Key.OUTPUT_A, out.getPath());
        Parameters.dXpixNorm = 4;
        Parameters.xSSampling = 1;
        Parameters.ySSampling = 1;
    }

    private List<String> csv() throws Exception {
        // The CSV name ends with the input folder's name, run2, set in setUp.
        return Files.readAllLines(new File(out, StrDefs.ANALYSIS_CSV + "run2.csv").toPath());
    }

    private AnalyzerWorker analyse(AnalyzerWorker worker) throws Exception {
        worker.execute();
        // execute runs the worker in the background, so the result is awaited by polling until the
        // segmented stack is set.
        waitFor(() -> worker.getSegmented() != null);
        return worker;
    }

    @Test
    public void analyzerWorkerSegmentsMeasuresAndShowsTheHistogram() throws Exception {
        ImagePlus img = new ImagePlus("stack", stack("w1", islets(CIRCLES_1), "w2", islets(CIRCLES_2)));
        AnalyzerWorker worker = analyse(new AnalyzerWorker(img,
                new ClassifierLoader(classifier(tmp.getRoot(), false).getPath()).getClassifier(), RunningMode.ANALYSIS));
        // The two slices hold four circles with radii 10 and 16, then 28 and 10, and the histogram
        // counts them as 2, 1, 0, 1 over its first four bins.
        assertArrayEquals(new int[]{2, 1, 0, 1, 0, 0, 0}, worker.getHistogram());
        assertEquals(2, worker.getSegmented().getStackSize());
        List<String> rows = csv();
        // The CSV holds one header line plus one line per slice, and field 10 of the w2 line must
        // read 2.
        assertEquals(3, rows.size());
        assertTrue(rows.get(1).startsWith("w1,"));
        assertEquals("2", rows.get(2).split(",")[10]);
        boolean shown = false;
        for (Frame f : Frame.getFrames())
            shown |= f.getTitle().equals("Histogram") && f.isVisible();
        assertTrue(shown);
    }

    @Test
    public void analyzerWorkerWithoutClassifierMeasuresEachMaskSlice() throws Exception {
        ImagePlus img = new ImagePlus("stack", stack("m1", mask(CIRCLES_1), "m2", mask(CIRCLES_2)));
        // Mask slices are measured as they are and must give the same histogram as segmenting the
        // coloured islets.
        AnalyzerWorker worker = analyse(new AnalyzerWorker(img, RunningMode.ANALYSIS));
        assertArrayEquals(new int[]{2, 1, 0, 1, 0, 0, 0}, worker.getHistogram());
        List<String> rows = csv();
        assertTrue(rows.get(1).startsWith("m1,"));
        assertTrue(rows.get(2).startsWith("m2,"));
        assertTrue(new File(out, "m2_mask.png").exists());
    }

    @Test
    public void imageNormalizerWorkerFlattensAndNeutralizesTheBackground() throws Exception {
        ImagePlus img = new ImagePlus("stack", stack("n1", islets(CIRCLES_1), "n2", islets(CIRCLES_2)));
        ImageNormalizerWorker worker = new ImageNormalizerWorker(img);
        worker.execute();
        List<ImagePlus> result = worker.get();
        assertEquals(2, result.size());
        assertEquals("n2", result.get(1).getTitle());
        ImageStack n = result.get(1).getStack();
        // the input background darkens by 15 % from left to right
        for (int[] p : new int[][]{{3, 3}, {80, 110}, {156, 60}}) {
            // Slice 1 must be flat within one level and near 765, three channels at 255, despite
            // the input darkening. Slices 2 and 3 near one third mean a neutral colour. The three
            // points lie outside every circle; for example, (80, 110) is 50 pixels below the
            // centre of the radius-28 circle.
            assertEquals(n.getProcessor(1).getf(3, 3), n.getProcessor(1).getf(p[0], p[1]), 1);
            assertEquals(765, n.getProcessor(1).getf(p[0], p[1]), 10);
            assertEquals(1.0 / 3, n.getProcessor(2).getf(p[0], p[1]), 0.005);
            assertEquals(1.0 / 3, n.getProcessor(3).getf(p[0], p[1]), 0.005);
        }
    }

    @Test
    public void subsamplingReadsImagesAndGroundTruthAtHalfSize() throws Exception {
        File in = tmp.newFolder("sub"), gt = tmp.newFolder("subgt");
        save(islets(CIRCLES_1), in, "s1");
        // s2 is one pixel larger each way, yet the read stack must still be 80 by 60, so both
        // slices share one size.
        save(islets(CIRCLES_2).resize(W + 1, H + 1), in, "s2");
        save(mask(CIRCLES_1), gt, "s1_gt");
        Parameters.setPath(Key.IN_ANALYSIS, in.getPath());
        Parameters.setPath(Key.GT_DIR, gt.getPath());
        Parameters.xSSampling = 2;
        Parameters.ySSampling = 2;
        ImagePlus img = new Processor(RunningMode.ANALYSIS).getImg();
        assertEquals(W / 2, img.getWidth());
        assertEquals(H / 2, img.getHeight());
        assertEquals(2, img.getStackSize());
        // The ground truth read in validation mode is halved by the same factors.
        ImagePlus truth = new Processor(RunningMode.VALIDATION).getGT();
        assertEquals(W / 2, truth.getWidth());
        assertEquals(H / 2, truth.getHeight());
    }
}
