/*
 * Opens the main window on the event thread after seeding some paths, then finds its widgets by
 * walking the component tree. It checks that the mode box, the pattern field and the spinners
 * update or show the static Parameters. Since those settings are static, values set by one test
 * stay for the next.
 */
package ZalteTra;

import static org.junit.Assert.*;

import gui.components.DoubleSpinner;
import gui.components.PathSelectionPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

public class StartTest {
    private JFrame window;

    @Before
    public void setUp() throws Exception {
        // The paths are set before the window is built, so the panes start out showing them.
        Parameters.setPath(Key.IN_ANALYSIS, "/data/analysis");
        Parameters.setPath(Key.IN_EVAL, "/data/eval");
        Parameters.setPattern(Key.IN_EVAL, "stain");
        SwingUtilities.invokeAndWait(() -> new Islet_Quantifier().run(""));
        // Windows from earlier tests are not disposed, so the last frame with this title that
        // getFrames lists is kept.
        for (Frame f : Frame.getFrames())
            if (f.getTitle().equals("Islet quantification"))
                window = (JFrame) f;
    }

    /**
     * Searches depth first in child order, so indexes follow the order in which the panes were
     * added: input 0, ground truth 1, output 2.
     */
    private static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                found.addAll(find((Container) child, type));
        }
        return found;
    }

    @Test
    public void modeSwitchRetargetsTheInputPane() throws Exception {
        PathSelectionPane input = find(window, PathSelectionPane.class).get(0);
        List<JTextField> fields = find(input, JTextField.class);
        assertEquals("/data/analysis", fields.get(0).getText());
        // Changing the selection on the event thread fires the mode listener, which moves the
        // input pane to IN_EVAL.
        SwingUtilities.invokeAndWait(() -> find(window, JComboBox.class).get(0).setSelectedItem(RunningMode.VALIDATION));
        assertEquals("/data/eval", fields.get(0).getText());
        assertEquals("stain", fields.get(1).getText());
        assertEquals("Input images (validation)", find(input, JLabel.class).get(0).getText());
    }

    @Test
    public void patternIsStoredWhenItsFieldLosesFocus() throws Exception {
        PathSelectionPane output = find(window, PathSelectionPane.class).get(2);
        JTextField pattern = find(output, JTextField.class).get(1);
        pattern.setText("_seg");
        // Calls focusLost on each listener directly, so the test does not depend on the window
        // holding keyboard focus.
        for (FocusListener l : pattern.getFocusListeners())
            l.focusLost(new FocusEvent(pattern, FocusEvent.FOCUS_LOST));
        assertEquals("_seg", Parameters.getPattern(Key.OUTPUT_A));
    }

    @Test
    public void spinnerChangesReachParameters() throws Exception {
        // The spinners appear in the order they were added: pixel size, then smallest diameter.
        List<DoubleSpinner> spinners = find(window, DoubleSpinner.class);
        SwingUtilities.invokeAndWait(() -> {
            spinners.get(0).set(2.5);
            spinners.get(1).set(75);
        });
        // Parameters is read right after invokeAndWait returns, so the value must arrive during
        // set.
        assertEquals(2.5, Parameters.dXpixNorm, 0);
        assertEquals(75, Parameters.thrDiam, 0);
    }
}
