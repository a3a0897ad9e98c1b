/*
 * Builds a labelled panel with a DoubleSpinner, bounded below at zero, followed by a units label,
 * and copies each spinner change into Parameters under the given key. Text typed into the
 * spinner's editor is parsed when focus leaves and passed to the spinner's set method.
 */
package gui.components;

import ZalteTra.Key;
import ZalteTra.Parameters;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class SpinnerPane
{
	private JPanel pane = new JPanel(new MigLayout("ins 0"));
	private DoubleSpinner spinner;

	//	Creates a spinner to set doubles, and adds throwaway label with units next to it
	public SpinnerPane(String prompt, double init, double lim, double inc, Key key, String units)
	{
		JLabel label = new JLabel(prompt);
		pane.add(label);

		spinner = new DoubleSpinner(init, 0.0, lim, inc);
		spinner.addChangeListener(new ChangeListener() { public void stateChanged(ChangeEvent e)
		{
			double val = spinner.get();
			// PIXSIZE and THRDIAM also update their own static fields in Parameters; every key,
			// including those two, is then stored through setDouble.
			switch (key)
			{
				case PIXSIZE:
					Parameters.dXpixNorm = val;
					break;
				case THRDIAM:
					Parameters.thrDiam = val;
					break;
				default:
					break;
			}
			Parameters.setDouble(key, val); 

		}});
		//	Call back to set value when the input field loses focus
		JSpinner.NumberEditor numEditor = (JSpinner.NumberEditor) spinner.getEditor();
		JTextField editor = numEditor.getTextField();
		editor.addFocusListener(new FocusListener()
				{
					public void focusGained(FocusEvent e) { }
					public void focusLost(FocusEvent e)
					{
						// Double.parseDouble throws NumberFormatException for non-numeric text
						// such as "abc", and for a blank field, which trims to "".
						String str = editor.getText().trim();
						double val = Double.parseDouble(str);
						spinner.set(val);
					}
				});

		pane.add(spinner);
		// The wrap constraint ends the layout row after the units label.
		pane.add(new JLabel(units), "wrap 1");
	}

	public JPanel getPane() { return pane; }
	public DoubleSpinner getSpinner() { return spinner; }
}
