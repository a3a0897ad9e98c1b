/*
 * Builds and shows the plug-in's settings window, then hands each run to AVProcessor. Each path
 * pane and spinner gets a Key under which its setting is kept in the static Parameters. The mode
 * box only moves the input pane between the analysis and validation keys. The operator and note
 * fields reach Parameters only when Run is pressed, and every press builds a new AVProcessor for
 * the mode selected at that moment.
 */
package ZalteTra;

import gui.components.PathSelectionPane;
import gui.components.SpinnerPane;

import inputprocessor.AVProcessor;

import ij.ImageJ;
import ij.plugin.PlugIn;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * The ImageJ plug-in: opens the main window, in which the settings are made and a run started.
 */
public class Islet_Quantifier implements PlugIn {

    @Override
    public void run(String arg) {
        // The settings are static, so this instance only gives the panes a handle on them.
        Parameters params = new Parameters();
        JFrame frame = new JFrame("Islet quantification");
        // The single column grows and fills, so each component added with wrap spans the window's
        // width.
        JPanel panel = new JPanel(new MigLayout("", "[grow, fill]"));

        // ANALYSIS comes first in RunningMode, so it is the starting selection and matches the
        // pane's starting key.
        JComboBox<RunningMode> mode = new JComboBox<>(RunningMode.values());
        PathSelectionPane input = new PathSelectionPane(params, "Input images (analysis)", Key.IN_ANALYSIS,
                "Click to choose the folder of the images to analyse", false);
        // The listener captures the input pane, so it can only be added once that pane exists; the
        // two keys keep the analysis and validation folders separate.
        mode.addActionListener(e -> {
            boolean analysis = mode.getSelectedItem() == RunningMode.ANALYSIS;
            input.setKey(analysis ? Key.IN_ANALYSIS : Key.IN_EVAL);
            input.setTitle(analysis ? "Input images (analysis)" : "Input images (validation)");
        });
        panel.add(mode, "wrap");
        panel.add(input, "wrap");
        panel.add(new PathSelectionPane(params, "Ground truth masks (validation)", Key.GT_DIR,
                "Click to choose the folder of the ground truth masks", false), "wrap");
        panel.add(new PathSelectionPane(params, "Output folder", Key.OUTPUT_A, "Mask suffix",
                "Click to choose the folder of the results", false), "wrap");
        panel.add(new PathSelectionPane(params, StrDefs.CLASSIFIER_READ, Key.CLASSIFIER_NAME,
                "Click to choose the classifier file", true), "wrap");
        panel.add(new SpinnerPane("Pixel size", Parameters.dXpixNorm, 100, 0.01, Key.PIXSIZE, "\u00b5m").getPane(), "wrap");
        panel.add(new SpinnerPane("Smallest islet diameter", Parameters.thrDiam, 1000, 5, Key.THRDIAM, "\u00b5m").getPane(), "wrap");
        JTextField operator = new JTextField(Parameters.operator);
        JTextField note = new JTextField(Parameters.note);
        // split 2 puts the label and its field in one cell, and growx 0 keeps the label at its
        // natural width.
        panel.add(new JLabel("Operator"), "split 2, growx 0");
        panel.add(operator, "wrap");
        panel.add(new JLabel("Note"), "split 2, growx 0");
        panel.add(note, "wrap");

        JButton run = new JButton("Run");
        // The text fields have no listeners, so their text is copied into Parameters here, before
        // the processor is built.
        run.addActionListener(e -> {
            Parameters.operator = operator.getText();
            Parameters.note = note.getText();
            new AVProcessor((RunningMode) mode.getSelectedItem()).run();
        });
        panel.add(run, "growx 0, right");

        frame.add(panel);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * Starts ImageJ first, so the plug-in also runs from a plain main method.
     */
    public static void main(String[] args) {
        new ImageJ();
        new Islet_Quantifier().run("");
    }
}
