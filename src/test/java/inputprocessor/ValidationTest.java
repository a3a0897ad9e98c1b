/*
 * Tests the validation mode, which compares segmentations of images with ground-truth masks and
 * builds a colour map per image. Each test writes PNG images and masks into fresh temporary
 * folders and points the static Parameters paths at them. It then runs an AVProcessor and reads
 * the outcome from the map stack, the output folder or the text captured from System.out. The
 * ground truth is the image circles moved 4 pixels right, so each map slice holds overlap,
 * segmentation-only and truth-only pixels.
 */
package inputprocessor;

import static inputprocessor.TestData.*;
import static org.junit.Assert.*;

import ZalteTra.IsletPlus;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ValidationTest {
    /** the ground truth: the circles of the images moved 4 pixels to the right */
    static final int[][] GT_1 = {{44, 40, 10}, {114, 70, 16}};
    static final int[][] GT_2 = {{54, 60, 28}, {129, 30, 10}};
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File in, gt;
    private Messages messages;

    @Before
    public void setUp() throws Exception {
        in = tmp.newFolder("eval");
        gt = tmp.newFolder("gt");
        Parameters.setPath(Key.IN_EVAL, in.getPath());
        Parameters.setPath(Key.GT_DIR, gt.getPath());
        Parameters.setPath(Key.OUTPUT_A, tmp.newFolder("out").getPath());
        Parameters.dXpixNorm = 4;
        Parameters.test = false;
        Parameters.useClassifier = true;
        // Messages is created last so it holds only what this test prints; it replaces System.out
        // for the rest of the process.
        messages = new Messages();
    }

    /** asserts the green, red and blue pixel counts of a map slice against the circles */
    private static void assertMap(ImageStack map, int slice, int[][] seg, int[][] truth, double tolerance) {
        // Index 0 counts pixels in both circle sets, which the map must paint green, index 1 those
        // only in the segmentation (red), and index 2 those only in the truth. Any other non-zero
        // colour also counts as index 2. For example, the radius-10 circle at x 40 and its truth
        // at x 44 overlap in most pixels, leaving a thin crescent on each side.
        int[] expected = new int[3], found = new int[3];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                boolean s = inside(seg, x, y), g = inside(truth, x, y);
                if (s || g)
                    expected[s && g ? 0 : s ? 1 : 2]++;
                int c = map.getProcessor(slice).get(x, y);
                if (c != 0)
                    found[c == 0x00ff00 ? 0 : c == 0xff0000 ? 1 : 2]++;
            }
        // The tolerance is relative: 0.05 lets each count differ by 5 % of the expected one, and 0
        // demands exact counts.
        for (int i = 0; i < 3; i++)
            assertEquals(expected[i], found[i], tolerance * expected[i]);
    }

    private void run() {
        new AVProcessor(RunningMode.VALIDATION).run();
    }

    /** validates img1 and img2 against GT_1 and GT_2, saved under the given names, and checks the map */
    private ImageStack validate(String gt1, String gt2) throws Exception {
        save(islets(CIRCLES_1), in, "img1");
        save(islets(CIRCLES_2), in, "img2");
        save(mask(GT_1), gt, gt1);
        save(mask(GT_2), gt, gt2);
        // The classifier is trained on img1's pixels and must be named in Parameters before the
        // run loads it.
        Parameters.setPath(Key.CLASSIFIER_NAME, classifier(tmp.getRoot(), false).getPath());
        run();
        // The end of the run is detected by the finished message in the captured output, polled
        // for up to a minute.
        waitFor(() -> messages.text().contains(StrDefs.FINISHED));
        ImageStack map = WindowManager.getImage("eval validation map").getStack();
        assertMap(map, 1, CIRCLES_1, GT_1, 0.05);
        assertMap(map, 2, CIRCLES_2, GT_2, 0.05);
        return map;
    }

    @Test
    public void validationMapPairsEachImageWithItsGroundTruth() throws Exception {
        // The names sort a_img2_gt before b_img1_gt, so pairing by order would set img1 against
        // GT_2; passing assertMap shows the pairing follows the image name inside the mask name.
        assertEquals(2, validate("b_img1_gt", "a_img2_gt").getSize());
        assertTrue(new File(Parameters.getPath(Key.OUTPUT_A), "img2_mask.png").exists());
    }

    @Test
    public void masksWithoutImageNamesPairByOrder() throws Exception {
        // mask_a and mask_b contain no image name and sort in the same order as img1 and img2, so
        // the checks pass only if pairing falls back to that order.
        validate("mask_a", "mask_b");
    }

    @Test
    public void testValidationComparesGivenMasks() throws Exception {
        IsletPlus img = new IsletPlus("masks");
        img.setStack(stack("img1", mask(CIRCLES_1), "img2", mask(CIRCLES_2)));
        // The truth slices come in reverse order, and gtFromImageName makes pairing follow the
        // slice labels; because both sides are exact masks, the counts must match with zero
        // tolerance.
        ImagePlus truth = new ImagePlus("gt", stack("a_img2_gt", mask(GT_2), "b_img1_gt", mask(GT_1)));
        Parameters.test = true;
        Parameters.useClassifier = false;
        Parameters.gtFromImageName = true;
        AVProcessor av = AVProcessor.testValidation(img, truth, "");
        av.run();
        ImageStack map = av.getValidationMap().getStack();
        assertMap(map, 1, CIRCLES_1, GT_1, 0);
        assertMap(map, 2, CIRCLES_2, GT_2, 0);
        // count tallies every occurrence since setUp, so this waits for the finished message to
        // appear twice.
        waitFor(() -> messages.count(StrDefs.FINISHED) == 2);
    }

    @Test
    public void groundTruthSmallerThanTheImagesIsReported() throws Exception {
        IsletPlus img = new IsletPlus("masks");
        img.setStack(stack("img1", mask(CIRCLES_1), "img2", mask(CIRCLES_2)));
        Parameters.test = true;
        Parameters.useClassifier = false;
        Parameters.gtFromImageName = false;
        // The truth is half the images' width and height, and the failure shows only as a message.
        AVProcessor.testValidation(img, new ImagePlus("gt", mask(GT_1).resize(W / 2, H / 2)), "").run();
        waitFor(() -> messages.text().contains("Processing failed"));
    }

    @Test
    public void cancelledGroundTruthReadingHandsOnWhatWasRead() throws Exception {
        save(mask(GT_1), gt, "img1_gt");
        GTReader reader = new GTReader(false);
        // Cancelling before any reading still leaves getGT returning an image titled gt.
        reader.cancel(true);
        assertEquals("gt", reader.getGT().getTitle());
    }

    @Test
    public void rgbGroundTruthIsReported() throws Exception {
        save(islets(CIRCLES_1), in, "img1");
        save(islets(CIRCLES_1), gt, "img1_gt");
        // This check and the two below read the messages right after run() without waiting.
        run();
        assertTrue(messages.text().contains(StrDefs.RGB_GT_WARN));
    }

    @Test
    public void differentNumbersOfImagesAndGroundTruthAreReported() throws Exception {
        save(islets(CIRCLES_1), in, "img1");
        save(mask(GT_1), gt, "img1_gt");
        save(mask(GT_2), gt, "img2_gt");
        run();
        assertTrue(messages.text().contains("Number of images and GT files does not match!"));
    }

    @Test
    public void emptyGroundTruthFolderIsReported() throws Exception {
        save(islets(CIRCLES_1), in, "img1");
        run();
        assertTrue(messages.text().contains("No ground truth found in " + gt.getPath()));
    }
}
