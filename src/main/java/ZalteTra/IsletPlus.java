package ZalteTra;

import inputprocessor.AVProcessor;

import ij.ImagePlus;
import ij.gui.ImageCanvas;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The input image stack, which lets the user hide the islet contours and exclude images.
 */
public class IsletPlus extends ImagePlus {
    private AVProcessor avProcessor;
    /* one flag per slice: true if the image counts in the totals */
    private List<Boolean> valid;

    /* A click shows or hides the islet contours */
    public final MouseListener mouseSwitchContours = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            // A double click also sends a first event of count 1, which switches the contours.
            if (e.getClickCount() == 1)
                setHideOverlay(!getHideOverlay());
        }
    };

    /* A double click includes or excludes the current image */
    public final MouseListener mouseToggleValid = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                // Slices are 1-based, while valid is 0-based.
                int idx = getCurrentSlice() - 1;
                valid.set(idx, !valid.get(idx));
                avProcessor.handleImageToggle(valid, idx);
            }
        }
    };

    public IsletPlus(String title) {
        setTitle(title);
    }

    public void setAVProcessor(AVProcessor avProcessor) {
        this.avProcessor = avProcessor;
        // Sized to the stack at this call, so the stack must be set first.
        valid = new ArrayList<>(Collections.nCopies(getStackSize(), true));
    }

    /**
     * Adds the listener to the canvas of the image, if it has a window.
     */
    public void addClickListener(MouseListener listener) {
        ImageCanvas canvas = getCanvas();
        // Without a window there is no canvas, and the listener is not added.
        if (canvas != null)
            canvas.addMouseListener(listener);
    }
}
