/*
 * Writes analysis output to disk: CSV rows through Super CSV and images as PNG, with folders taken
 * from Parameters paths chosen by a Key. csvHeader creates or truncates the file and writes the
 * header, and each csvWrite call appends one row, so the header must be written before any rows.
 * The shorter overloads use Key.OUTPUT_A and a file name built from the analysis input folder. I/O
 * failures are shown with IJ.error instead of being thrown.
 */
package ZalteTra.util;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import ij.IJ;
import ij.ImagePlus;
import ij.io.FileSaver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListWriter;
import org.supercsv.io.ICsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class ResultWriter 
{
  private static File getFile(Key key, String filename)
  {
    String out = Parameters.getPath(key);
    File path = Paths.get(out, filename).toFile();
    return path;
  }

  private static String fileName()
  {
    // Only the last path component is used; for an input path ending in "run1" the name is
    // StrDefs.ANALYSIS_CSV + "run1.csv".
    String dir = Paths.get(Parameters.getPath(Key.IN_ANALYSIS)).getFileName().toString();
    return StrDefs.ANALYSIS_CSV + dir + ".csv";
  }

  public static void csvHeader(List<String> header)
  {
    csvHeader(header, Key.OUTPUT_A, fileName());
  }
    
  public static void csvHeader(List<String> header, Key key, String filename)
  {
    // Append is false, so any rows already in the file are discarded.
    try 
    (
      ICsvListWriter listWriter = new CsvListWriter(new FileWriter(getFile(key, filename),
              false), CsvPreference.STANDARD_PREFERENCE);
    )
    {
      listWriter.writeHeader(header.toArray(new String[header.size()]));
    } 
    catch (IOException ex) 
    {
      IJ.error("Could not save header of the " + filename + " file!");
    }
  }

  public static void csvWrite(CellProcessor[] processors, List<Object> data, Key key, String filename)
  {
    // Append is true, and the file is opened and closed again for every row.
    try
    (
      ICsvListWriter listWriter = new CsvListWriter(new FileWriter(getFile(key, filename), 
              true), CsvPreference.STANDARD_PREFERENCE);
    )
    {
      listWriter.write(data, processors); //Save the row in the file
    }
    catch (IOException ex)
    {
      IJ.error("Could not save results to " + filename);
    }
  }

  public static void csvWrite(CellProcessor[] processors, List<Object> data)
  {
    csvWrite(processors, data, Key.OUTPUT_A, fileName());
  }

  public static void saveImage(ImagePlus image, Key key)
  {
    String dir = Parameters.getPath(key);
    String suffix = Parameters.getPattern(key);
    FileSaver saver = new FileSaver(image);
    // For example, title "img1" with pattern "_seg" gives "img1_seg.png" inside dir.
    Path path = Paths.get(dir, image.getTitle() + suffix + ".png");
    String filedir = path.toString();
    saver.saveAsPng(filedir);
  }
}
