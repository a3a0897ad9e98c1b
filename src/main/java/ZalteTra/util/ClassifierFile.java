package ZalteTra.util;

import ij.IJ;

import java.io.File;

public class ClassifierFile {

    /**
     * @param file the chosen classifier file
     * @return its path if it exists, else "" after telling the user
     */
    public static String checkFile(File file) {
        // A directory fails too, since isFile is false for it.
        if (file.isFile())
            return file.getPath();
        IJ.error("Classifier file " + file + " not found");
        return "";
    }
}
