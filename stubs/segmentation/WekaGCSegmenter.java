/*
 * Replacement written for this project: the segmentation library it was built with is not served
 * by any registry. Only the members this program calls are here.
 *
 * It classifies every pixel with a Weka classifier trained on instances of this format:
 *   @attribute L numeric     (brightness, the sum of the three channels)
 *   @attribute Br numeric    (blue ratio)
 *   @attribute Rr numeric    (red ratio)
 *   @attribute class {background,islet}
 * the features being the values of the normalized L, Br, Rr stack at that pixel.
 */
package segmentation;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ByteProcessor;

import java.util.ArrayList;
import java.util.Arrays;

import weka.classifiers.AbstractClassifier;
import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;

/**
 * Segments normalized images into islets and background.
 */
public class WekaGCSegmenter {
    private final AbstractClassifier classifier;
    private final int width;
    private final int height;
    private final Instances header;

    public WekaGCSegmenter(AbstractClassifier classifier, int width, int height) {
        this.classifier = classifier;
        this.width = width;
        this.height = height;
        ArrayList<Attribute> attributes = new ArrayList<>();
        for (String name : new String[]{"L", "Br", "Rr"})
            attributes.add(new Attribute(name));
        attributes.add(new Attribute("class", Arrays.asList("background", "islet")));
        header = new Instances("segmentation", attributes, 0);
        header.setClassIndex(3);
    }

    /**
     * @param normalized the L, Br, Rr stack of an image
     * @return an 8-bit image with the same title: islet 255, background 0
     * @throws Exception if the classifier fails
     */
    public ImagePlus getSegmentationOfFloatStack(ImagePlus normalized) throws Exception {
        ImageStack stack = normalized.getStack();
        float[][] features = new float[3][];
        for (int f = 0; f < 3; f++)
            features[f] = (float[]) stack.getPixels(f + 1);
        ByteProcessor out = new ByteProcessor(width, height);
        for (int i = 0; i < width * height; i++) {
            Instance pixel = new DenseInstance(1.0, new double[]{features[0][i], features[1][i],
                features[2][i], 0});
            pixel.setDataset(header);
            pixel.setClassMissing();
            if (classifier.classifyInstance(pixel) == 1)
                out.set(i, 255);
        }
        return new ImagePlus(normalized.getTitle(), out);
    }
}
