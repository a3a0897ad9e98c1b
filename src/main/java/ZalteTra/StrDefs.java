package ZalteTra;

/**
 * The texts of the program.
 */
public class StrDefs {
    /**
     * Followed by the input folder name, as in analysis_run1.csv.
     */
    public static final String ANALYSIS_CSV = "analysis_";
    /* one name for each general cell of a CSV row, in the order RiccordiCSV.csvData writes them */
    public static final String[] CSV_GENERAL_HEADER = {"Image", "Date", "Time", "Valid", "Classifier",
        "Note", "Pixel size [\u00b5m]", "Note", "Operator", "Min. diameter [\u00b5m]", "Islets",
        "IEQ ellipsoid", "IEQ sphere"};
    public static final String CLASSIFIER_READ = "Classifier file";
    public static final String CLASSIFIER_WRITE = "Save classifier as";
    public static final String PATTERN_TIP_TEXT = "Only files whose names contain this text are used";
    public static final String FINISHED = "Validation finished";
    /**
     * The tests wait for this text to know that an analysis has finished.
     */
    public static final String FINISHED_A = "Analysis finished";
    public static final String RGB_GT_WARN = "Ground truth images must be 8-bit masks, not RGB";
}
