package ZalteTra;

/**
 * The keys under which Parameters keeps the paths, patterns and values of the settings.
 */
public enum Key {
    /**
     * One key can index a path, a pattern and a value at the same time.
     */
    IN_ANALYSIS, IN_EVAL, IN_TRAINING, GT_DIR, OUTPUT_A, VALIDATION, CLASSIFIER_NAME,
    OLD_CLASSIFIER_NAME, PIXSIZE, THRDIAM
}
