package ZalteTra.util;

/**
 * A folder and the pattern that the names of the files to read contain.
 */
public class DataAccess {
    /**
     * Fixed at construction; Parameters.getData builds a new one from the current settings.
     */
    private final String path;
    private final String pattern;

    public DataAccess(String path, String pattern) {
        this.path = path;
        this.pattern = pattern;
    }

    public String getPath() {
        return path;
    }

    public String getPattern() {
        return pattern;
    }
}
