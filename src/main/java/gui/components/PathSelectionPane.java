package gui.components;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;
import ZalteTra.util.ClassifierFile;

import ij.io.OpenDialog;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.CompoundBorder;
import javax.swing.event.MouseInputAdapter;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

/**
 * Panel with a title, a clickable path field and, for directory keys, one or two pattern fields;
 * all values are read from and written back to Parameters under the current key.
 */
public class PathSelectionPane extends JPanel
{
	private final static long serialVersionUID = 1L;
	private final int dirFieldWidth = 30;
	private boolean getPath = true;		// True for path, False for file
	private boolean fileSel = false;	// Gives a save dialog for the classifier
	private Parameters params;
	private JTextField pathField;
	private JPanel pattInPanel;
	private JPanel pattExPanel;
	private String titleStr;
	private JLabel title;
	private Key key;
	private String pattern;
	private String exPatt;
	private Map<String, JTextField> patternMap = new HashMap<String, JTextField>();
	
	/***** Sets image reading for tiff, jpeg and png 
	 * 
	 * 	@param chooser JFileChooser object we're setting to pick appropriate image files
	 */
	private void setImageFileFilter(JFileChooser chooser)
	{
		FileFilter filter = new FileNameExtensionFilter("Tiff file", "tif", "tiff");
		chooser.addChoosableFileFilter(filter);
		filter = new FileNameExtensionFilter("JPEG file", "jpg", "jpeg");
		chooser.addChoosableFileFilter(filter);
		filter = new FileNameExtensionFilter("PNG file", "png");
		chooser.addChoosableFileFilter(filter);
	}

	/***** Constructor for pattern == "Pattern"
	 * 
	 * 
	 * @param titleStr Name to use for textbox title
	 * @param key Key for setting parameter values
	 * @param pathToolTip Message to show on tooltip of text field
	 * @param fileSel Pick an actual file, or do you need a directory
	 */
	public PathSelectionPane(Parameters params, String titleStr, Key key, String pathToolTip, boolean fileSel)
	{
		this(params, titleStr, key, "Pattern", pathToolTip, fileSel, "");
	}

	/***** Constructor without exPatt
	 * 
	 * 
	 * @param titleStr Name to use for textbox title
	 * @param key Key for setting parameter values
	 * @param pattern Label of the pattern field
	 * @param pathTiptext Message to show on tooltip of text field
	 * @param fileSel True for file pick button
	 */
	public PathSelectionPane(Parameters params, String titleStr, Key key, String pattern, String pathTiptext, boolean fileSel)
	{
		this(params, titleStr, key, pattern, pathTiptext, fileSel, "");
	}
	
	private JPanel patternFieldSetup(String pattern, Key key)
	{
		JPanel panel;
		JTextField field;
		JLabel pattInLabel;
		
		panel = new JPanel();
		panel.setBorder(new CompoundBorder());
		panel.setLayout(new MigLayout("ins 0", "", ""));

		pattInLabel = new JLabel(pattern);
		panel.add(pattInLabel,"");
		field = new JTextField();
		patternMap.put(pattern, field);
		field.setText(Parameters.getPattern(key));
		field.setToolTipText(StrDefs.PATTERN_TIP_TEXT);
		panel.add(field,"growx, span, push, wrap");
		add(panel, "wrap, span, push, growx");
		return panel;
	}
	

	/***** Constructor including pattern AND exPatt
	 * 
	 * 
	 * @param titleStr	String Name to use for textbox title
	 * @param key		Key for setting parameter values
	 * @param pattern	String to use as pattern for expression
	 * @param pathTiptext String Message to show on tooltip of text field
	 * @param fileSel	boolean Do you need to select a file rather than a directory
	 * @param exPatt	Label of the ground truth pattern field, empty for none
	 */
	public PathSelectionPane(Parameters params, String titleStr, Key key, String pattern,
												String pathTiptext, boolean fileSel, String exPatt)
	{
		
		this.params = params;
		this.titleStr = titleStr;
		this.key = key;
		this.fileSel = fileSel;
		this.pattern = pattern;
		this.exPatt = exPatt;
		// Reference comparison: getPath turns false only when the caller passes the very StrDefs
		// constant, not an equal string built elsewhere.
		if (	titleStr == StrDefs.CLASSIFIER_WRITE
			 || titleStr == StrDefs.CLASSIFIER_READ) getPath = false;
		
		//// Set layout
		setLayout(new MigLayout("ins 0", "[][grow, fill]"));

			pathField = new JTextField(dirFieldWidth);
			pathField.setToolTipText(pathTiptext);
			if (fileSel)
				pathField.addMouseListener(fileListener);
			else
				pathField.addMouseListener(pathListener);
			pathField.setText(Parameters.getPath(key));

			title = new JLabel(titleStr);
			//	Add Path text field
			add(title, "growx, span 2, push, wrap");
			add(pathField, "span 2, growx, push, wrap");
			// File pickers get no pattern fields, so patternMap stays empty and pattern lookups in
			// setKey and setGTPattern would find nothing.
			if (!fileSel)
			{
				pattInPanel = patternFieldSetup(pattern, key);
				textFocusSetup(patternMap.get(pattern), pattInListener);
				//	Add expression panel
				if (exPatt != "")
				{
					// The second pattern field always stores its value under GT_DIR, whatever key
					// this pane holds.
					pattExPanel = patternFieldSetup(exPatt, Key.GT_DIR);
					textFocusSetup(patternMap.get(exPatt), pattExListener);
				}
				
			}
	}
	
	public void setKey(Key key)
	{
		boolean visibility;
		String t1, t2;
		
		this.key = key;
	
		//	Set path
		pathField.setText(Parameters.getPath(key));
		//	Set patterns
		t1 = Parameters.getPattern(key);
		patternMap.get(pattern).setText(t1);
		// With separate directories the ground truth field is hidden for training input; with a
		// single directory it is refreshed from GT_DIR instead.
		if (!Parameters.useSingleDir)
		{
			if (pattExPanel!=null)
			{
				visibility = (key != Key.IN_TRAINING);
				pattExPanel.setVisible(visibility);
			}
		}
		else
		{
			t2 = Parameters.getPattern(Key.GT_DIR);
			// Assumes a non-empty exPatt was given, since patternMap only holds fields that were
			// built.
			patternMap.get(exPatt).setText(t2);
		}
	}
	
	public void setTitle(String titleStr)
	{
		title.setText(titleStr);
		this.titleStr = titleStr;
	}

	public void setPath(Key key)
	{
		pathField.setText(Parameters.getPath(key));
	}
	
	public void setGTPattern(Key key)
	{
		// Writes the GT_DIR pattern into the main pattern field, not the ground truth one; the key
		// argument is not used.
		patternMap.get(pattern).setText(Parameters.getPattern(Key.GT_DIR));
	}
	
	private void click(MouseEvent e, boolean getPath)
	{
		boolean cancelled = false;
		
        // Switches the global look and feel before building the chooser, so it also affects
        // components created afterwards.
        try { UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName()); }
		catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e1) { e1.printStackTrace(); }
		
		JFileChooser chooser = new JFileChooser();

		// Set default file and choose directory picker
		File pfile = new File(pathField.getText());
		// A missing path or a file falls back to its parent; a bare name with no parent gives
		// null, which leaves the chooser at its default directory.
		if (pfile.exists() && pfile.isDirectory())
			chooser.setCurrentDirectory(pfile);
		else
			chooser.setCurrentDirectory(pfile.getParentFile());
		chooser.setDialogTitle(titleStr);
		// Set filters: Only want image files, so we choose
		//		ones that match common extensions
		setImageFileFilter(chooser);

		// Allow all file formats
		chooser.setAcceptAllFileFilterUsed(true);
		// Set default as all files
		chooser.setFileFilter(chooser.getAcceptAllFileFilter());
		if (getPath)  // Directory selection
			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		else
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		
		JTextField src = (JTextField) e.getSource();
		String path = "";
		
		// Reopens the dialog until a non-empty path is chosen or Cancel is pressed; a closed
		// window or error ends the loop too only if it returns CANCEL_OPTION.
		while (path.isEmpty() && !cancelled)
		{
			// The save dialog is used only when overwrite checking is on and this pane picks a
			// file.
			int chooserOutput = Parameters.classifierOwriteCheck && fileSel ? chooser.showSaveDialog(chooser) : chooser.showOpenDialog(chooser);
			if (chooserOutput == JFileChooser.APPROVE_OPTION)
			{
				File file = chooser.getSelectedFile();
				if (getPath)
				{
					// In path mode a picked file stands for its enclosing directory.
					if (file.isFile())		// If the current "path" does in fact hold a file
						path = file.getParent().toString();
					else
						path = file.toString();
				}
				else
					path = ClassifierFile.checkFile(file);
				if (!path.isEmpty())
				{
					// Read before setText so the previous classifier name can be stored below.
					String oldPath = src.getText();
					src.setText(path);
					Parameters.setPath(key, path);
					OpenDialog.setDefaultDirectory(path);
					//	Keep the previous classifier name
					if (key == Key.CLASSIFIER_NAME)
					{
						Parameters.setPath(Key.OLD_CLASSIFIER_NAME, oldPath);
					}
					//	Set validation and exclusion to reflect input
					if (Parameters.useSingleDir)
					{
						switch (key)
						{
							// Falls through on purpose: training or evaluation input sets GT_DIR
							// and VALIDATION, OUTPUT_A sets only VALIDATION.
							case IN_TRAINING:
							case IN_EVAL:
								Parameters.setPath(Key.GT_DIR, path);
							case OUTPUT_A:
								Parameters.setPath(Key.VALIDATION, path);
							default:
								break;
						}
					}
					
				}
			}
			else if (chooserOutput == JFileChooser.CANCEL_OPTION)
				cancelled = true;
		}
	}
	public MouseInputAdapter pathListener = new MouseInputAdapter()
	{
		public void mouseClicked(MouseEvent e) { click(e, true); }
	};
	//	Focus listeners that store the edited patterns
	public FocusAdapter pattInListener = new FocusAdapter()
	{
		public void focusLost(FocusEvent e) {
			JTextField src = (JTextField) e.getSource();
			String text = src.getText();
			Parameters.setPattern(key, text);
		}
	};
	public FocusAdapter pattExListener = new FocusAdapter()
	{
		public void focusLost(FocusEvent e) {
			JTextField src = (JTextField) e.getSource();
			String text = src.getText();
			Parameters.setPattern(Key.GT_DIR, text);
		}
	};
	private void textFocusSetup(JTextField obj, FocusListener listener)
	{
		obj.addFocusListener(listener);
	}

	//	Opens a file chooser when the field is clicked
	public MouseInputAdapter fileListener = new MouseInputAdapter()
	{
		public void mouseClicked(MouseEvent e) { click(e, false); }
	};
	
}
