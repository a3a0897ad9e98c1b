/*
 * Replacement written for this project: the image reading library it was built with is not
 * served by any registry. Only the members this program calls are here.
 */
package genex.lib.imagereader;

import ZalteTra.util.DataAccess;

import ij.ImagePlus;
import ij.io.Opener;

import java.io.File;
import java.util.Arrays;

/**
 * Reads, in name order, the files of a folder whose names contain a pattern, skipping what
 * ImageJ cannot open. Each image is titled with its file name without the extension.
 */
public class FileImgReader implements ImageReader {
    private final File[] files;
    private int next = 0;

    public FileImgReader(DataAccess access, boolean getByImage) {
        File[] all = new File(access.getPath()).listFiles(
                f -> f.isFile() && f.getName().contains(access.getPattern()));
        files = (all == null) ? new File[0] : all;
        Arrays.sort(files);
    }

    @Override
    public ImagePlus getImage() {
        while (next < files.length) {
            File file = files[next++];
            ImagePlus img = new Opener().openImage(file.getPath());
            if (img != null) {
                String name = file.getName();
                int dot = name.lastIndexOf('.');
                img.setTitle(dot > 0 ? name.substring(0, dot) : name);
                return img;
            }
        }
        return null;
    }

    @Override
    public void reset() {
        next = 0;
    }
}
