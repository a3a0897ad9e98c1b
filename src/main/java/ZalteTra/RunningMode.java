package ZalteTra;

/**
 * The two modes of the program: analysis of new images, or validation against ground truth.
 */
public enum RunningMode {
    /**
     * In Processor, ANALYSIS reads IN_ANALYSIS and VALIDATION reads IN_EVAL.
     */
    ANALYSIS, VALIDATION
}
