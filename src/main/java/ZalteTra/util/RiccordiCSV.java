package ZalteTra.util;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RicordiHistogram;
import ZalteTra.StrDefs;

import ij.measure.ResultsTable;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.supercsv.cellprocessor.FmtBool;
import org.supercsv.cellprocessor.FmtDate;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;

public class RiccordiCSV
{
  /**
   * Create a new file to store the sample info and the ricordi results.
   */
  public static void csvWriteHeader()
  {
    List<String> riccHeader = RicordiHistogram.getRicordiLabels();
    // These columns must match csvCellProcessors and csvData one-to-one: the general columns come
    // first, then one column per Ricordi bin.
    List<String> header = Stream.concat(Arrays.stream(StrDefs.CSV_GENERAL_HEADER),
        riccHeader.stream()).collect(Collectors.toList());
    ResultWriter.csvHeader(header);
  }

    /**
     * Create all cell processors that are needed to correctly save the Ricordi
     * results in the CSV file.
     * @return Array of cell processors
     */
  public static CellProcessor[] csvCellProcessors()
  {
    List<String> riccHeader = RicordiHistogram.getRicordiLabels();
    List<String> header = Stream.concat(Arrays.stream(StrDefs.CSV_GENERAL_HEADER),
        riccHeader.stream()).collect(Collectors.toList());

    CellProcessor[] processor = new CellProcessor[header.size()];

    for(int i = 0; i < processor.length; i++)
    {
      // Optional lets null cells through. This is needed for the blank descriptor cells of the
      // "Total valid" row.
      processor[i] = new Optional();
    }

    // Columns 1 and 2 both get the same Date; one is formatted as the day and the other as the
    // time. Column 3 writes the valid flag as y/n. They stay Optional for the "Total valid" row.
    processor[1] = new Optional(new FmtDate("dd.MM.yyyy"));
    processor[2] = new Optional(new FmtDate("HH:mm"));
    processor[3] = new Optional(new FmtBool("y", "n"));

    return processor;
  }

    /** Generate the list of objects to save in the CSV for the last row of the table
     *
     * @param title title of the CSV row
     * @param rt ResultsTable of the analysis
     * @param hist Ricordi bin values
     * @param valid Set true to fill sample descriptors
     * @return row values for the CSV
     */
  public static List<Object> csvData(String title, ResultsTable rt, List<int[]> hist, boolean valid)
  {
    // Uses the last row of the table.
    int row = rt.size() - 1;
    return csvData(title, rt, hist, row, valid);
  }

    /**
     *  Generate the list of objects to save in the CSV
     * @param title title of the CSV row
     * @param rt ResultsTable of the analysis
     * @param hist Ricordi bin values
     * @param row RT row to be saved
     * @param valid  Set true to fill sample descriptors
     * @return row values for the CSV
     */
  public static List<Object> csvData(String title, ResultsTable rt, List<int[]> hist, int row, boolean valid)
  {
    List<Object> list = new ArrayList<>();
    list.add(title);
    // The "Total valid" row gets eight nulls so that its later values stay aligned with the
    // header.
    if(!title.equals("Total valid"))
    {
      Date date = new Date();
      list.add(date);
      list.add(date);
      list.add(valid);
      list.add(Paths.get(Parameters.getPath(Key.CLASSIFIER_NAME)).getFileName().toString());
      list.add(Parameters.note);
      list.add(Parameters.dXpixNorm);
      list.add(Parameters.note);
      list.add(Parameters.operator);
    }
    else
    {
      list.add(null);
      list.add(null);
      list.add(null);
      list.add(null);
      list.add(null);
      list.add(null);
      list.add(null);
      list.add(null);
    }
    list.add(Parameters.thrDiam);
    list.add(Math.round(rt.getValue("Islet No", row)));
    list.add(rt.getValue("totIEQEll", row));
    list.add(rt.getValue("totIEQSph", row));

    // With one histogram, that histogram is used for whatever row is asked for. Otherwise the list
    // is indexed by table row.
    for(int h : hist.get(hist.size() > 1 ? row : 0))
      list.add(h);

    return list;
  }

    /**
     * Save the Ricordi results of a single image in the CSV file.
     *
     * @param title title of the CSV row
     * @param rt ResultsTable of the analysis
     * @param hDiam Ricordi bin values
     */
  public static void saveDescriptors(String title, ResultsTable rt, int[] hDiam)
  {
    CellProcessor[] cProc = RiccordiCSV.csvCellProcessors();
    List<int[]> hist = new ArrayList<>();
    hist.add(hDiam);

    List<Object> data = csvData(title, rt, hist, true);
    ResultWriter.csvWrite(cProc, data);
  }

    /**
     * Save the Ricordi results of all images in the CSV file.
     * @param labels list with all the images title
     * @param rt ResultsTable of the analysis
     * @param hist list with all Ricordi bin values of all images
     * @param valid list of boolean to state which images have to be considered
     */
  public static void saveDescriptors(String[] labels, ResultsTable rt, List<int[]> hist, List<Boolean> valid)
  {
    CellProcessor[] cProc = RiccordiCSV.csvCellProcessors();
    // The last table row is never written here.
    int rows = rt.getCounter() - 1;
    Iterator<Boolean> it = valid.iterator();
    // The loop stops at whichever runs out first, the table rows or the valid flags. labels needs
    // at least that many entries.
    for(int i = 0; i < rows && it.hasNext(); i++)
    {
      if(it.next())
      {
        List<Object> data = csvData(labels[i], rt, hist, i,true);
        ResultWriter.csvWrite(cProc, data);
      }
    }

    // Go again for the non valid
    it = valid.iterator();
    // Runs a second pass so that all valid rows come before the invalid ones in the file.
    for(int i = 0; i < rows && it.hasNext(); i++)
    {
      if(!it.next())
      {
        List<Object> data = RiccordiCSV.csvData(labels[i], rt, hist, i,false);
        ResultWriter.csvWrite(cProc, data);
      }
    }
  }
}
