/*
 * Wraps a SpinnerNumberModel built from double arguments; get reads whatever Number the model
 * holds as a double, and set passes the value to the model.
 */
package gui.components;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A spinner of double values.
 */
public class DoubleSpinner extends JSpinner {
    private static final long serialVersionUID = 1L;

    public DoubleSpinner(double init, double min, double max, double step) {
        super(new SpinnerNumberModel(init, min, max, step));
    }

    public double get() {
        return ((Number) getValue()).doubleValue();
    }

    public void set(double value) {
        setValue(value);
    }
}
