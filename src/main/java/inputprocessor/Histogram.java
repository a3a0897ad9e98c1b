/*
 * Builds a bar chart of islet diameter counts over the Ricordi size ranges and writes it out as a
 * PNG. The getHistogram overloads first store the counts and the title in fields, then getChart
 * reads those fields, so a chart always reflects the most recent call. saveHistogram renders that
 * chart and writes it into the analysis output folder. setInvalid and setValid rename a saved file
 * by adding or removing the "_excl" suffix.
 */
package inputprocessor;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RicordiHistogram;

import ij.IJ;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.knowm.xchart.BitmapEncoder;
import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.CategoryChartBuilder;
import org.knowm.xchart.demo.charts.ExampleChart;
import org.knowm.xchart.style.CategoryStyler;

/**
 * Creates and manages histogram
 */
public class Histogram implements ExampleChart<CategoryChart> {

    /**
     * Count per diameter range, in the same order as the Ricordi labels; it stays null until a
     * getHistogram call sets it, and getChart loops over it.
     */
    private int[] hRic;
    private int nImages;
    private double thr;
    private String title; //chart title
    private String nImagesS; //number of images as string


    public Histogram() {
    }


    /**
     * nImages picks "image" or "images" in the axis title, and thr is printed there as the size
     * cutoff.
     */
    public Histogram(int nImages, double thr) {
        this.nImages = nImages;
        nImagesS = Integer.toString(nImages);
        this.thr = thr;
        this.title = "Histogram of Islet diameters";

    }

    public CategoryChart getHistogram(int img, int[] hRic) {

        // For example, img 3 with nImages 10 gives the title "Image 3 of 10".
        title = "Image " + Integer.toString(img) + " of " + nImagesS;
        return getHistogram(hRic, title);

    }

    public CategoryChart getHistogram(int[] hRic, String title) {
        this.title = title;
        this.hRic = hRic;
        return getChart();


    }

    public BufferedImage getHistogramBuffered(int[] histogram, String title) {
        CategoryChart chart = getHistogram(histogram, title);
        return BitmapEncoder.getBufferedImage(chart);
    }

    /**
     * With a null filename the name comes from the last element of the analysis input path, so an
     * input folder "run1" gives "run1_histogram.png". If ImageIO finds no PNG writer, write
     * returns false and this throws an IOException with no message.
     */
    public void saveHistogram(int[] histogram, String filename, String title) throws IOException {

        BufferedImage image = getHistogramBuffered(histogram, title);
        String fn;
        //if image is not batch, there is no filename given
        if (filename == null) {
            fn = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString() + "_histogram.png";
        } else {
            fn = filename + "_histogram.png";
        }

        String path = Paths.get(Parameters.getPath(Key.OUTPUT_A), fn).toString();
        boolean result = ImageIO.write(image, "png", new File(path));
        if (!result) {
            throw new IOException();
        }

    }

    public static void setInvalid(String filename) {

        // The names are the analysis input folder name, then "_", then filename, so "run1" and
        // "img4" give "run1_img4_histogram.png".
        String prefix = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString() + "_";

        String old = prefix + filename + "_histogram.png";
        String newName = prefix + filename + "_histogram_excl.png";
        renameFile(old, newName);

    }


    /**
     * Move a histogram file from invalid to valid
     *
     * @param filename file to be treated
     */
    public static void setValid(String filename) {

        String prefix = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString() + "_";

        String old = prefix + filename + "_histogram_excl.png";
        String newName = prefix + filename + "_histogram.png";
        renameFile(old, newName);

    }

    /**
     * Both names are resolved inside the OUTPUT_A folder. A failed move, such as a missing source
     * file or an existing target, only shows an error dialog and nothing is thrown.
     */
    private static void renameFile(String old, String newName) {
        Path oldName = Paths.get(Parameters.getPath(Key.OUTPUT_A), old);
        try {
            Files.move(oldName, oldName.resolveSibling(newName));
        } catch (IOException e) {
            IJ.error("Could not rename file");
        }
    }


    /**
     * Overridden method to obtain the plot
     *
     * @return the chart instance
     */

    @Override
    public CategoryChart getChart() {
        // Each count is turned into a double for the chart series, and each one is paired with the
        // label at the same index.
        List<String> xData = RicordiHistogram.getRicordiLabels();
        List<Double> yData = new ArrayList<>();
        for (int diam : hRic) {
            yData.add((double) diam);
        }
        // Locale.ENGLISH fixes the decimal point, so a threshold of 50 prints as "50.0" on every
        // system locale.
        String thrs = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(Locale.ENGLISH))
                .format(thr);

        String xTitle = ("Islet Diameter Range [\u00B5m]"
                + " (islet size> " + thrs + '\u00B5' + "m, ");
        // Only more than one image gives the plural, so 0 images also reads "0 image)".
        if (nImages > 1) {
            xTitle = xTitle.concat(Integer.toString(nImages) + " images)");
        } else {
            xTitle = xTitle.concat(Integer.toString(nImages) + " image)");
        }
        // Create Chart
        CategoryChart chart = new CategoryChartBuilder().title(title).xAxisTitle(xTitle)
                .yAxisTitle("Frequency").build();
        // Customize Chart
        chart.getStyler().setPlotContentSize(1);
        // Series
        chart.addSeries("diameter", xData, yData);

        chart.getStyler().setXAxisLabelRotation(45);
        chart.getStyler().setLegendVisible(false);

        return chart;
    }
}
