package ZalteTra;

import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;

/**
 * Evaluates islet counts, islet equivalents (IEQ) and the Ricordi diameter histogram from the
 * islets that RoiGetter measured into ImageJ's system results table.
 */
public class IsletParameters {
    /* diameter of one islet equivalent in µm */
    private static final double IEQ_DIAM = 150.0;
    /**
     * Holds one row per eval call, per image or total, in call order.
     */
    private final ResultsTable outputRT = new ResultsTable();
    /* first row of the system results table not yet evaluated */
    private int firstRow = 0;
    /* islet counts per Ricordi class of the last evaluation */
    public int[] hDiam;

    /* The measurements arrive calibrated, and filtered by the threshold diameter, from RoiGetter */
    public IsletParameters(Calibration cal, double thrDiam) {
    }

    /**
     * Evaluates the islets added to the system results table since the last call.
     * @param idx index of the image
     */
    public void paramsEval(int idx) {
        int rows = Analyzer.getResultsTable().size();
        eval(firstRow, rows);
        // The next image starts after these rows; paramsEval() leaves firstRow as it is.
        firstRow = rows;
    }

    /**
     * Evaluates all the islets of the system results table.
     */
    public void paramsEval() {
        eval(0, Analyzer.getResultsTable().size());
    }

    private void eval(int from, int to) {
        ResultsTable rt = Analyzer.getResultsTable();
        int[] x = Parameters.isletX;
        // A new array is made per call, so arrays from earlier calls keep their counts.
        hDiam = new int[x.length];
        double ieqEll = 0;
        double ieqSph = 0;
        for (int row = from; row < to; row++) {
            // Equivalent circle diameter: an area of 7854 µm² gives 100 µm.
            double d = 2 * Math.sqrt(rt.getValue("Area", row) / Math.PI);
            double minor = rt.getValue("Minor", row);
            ieqSph += Math.pow(d / IEQ_DIAM, 3);
            // Major × minor² / 150³, so a round islet of 150 µm counts as 1.
            ieqEll += rt.getValue("Major", row) * minor * minor / Math.pow(IEQ_DIAM, 3);
            // An islet below isletX[0], e.g. 49 µm, falls in no class but still counts in Islet No
            // and IEQ.
            for (int c = x.length - 1; c >= 0; c--)
                if (d >= x[c]) {
                    hDiam[c]++;
                    break;
                }
        }
        outputRT.incrementCounter();
        outputRT.addValue("Islet No", to - from);
        outputRT.addValue("totIEQEll", ieqEll);
        outputRT.addValue("totIEQSph", ieqSph);
    }

    public ResultsTable getOutputRT() {
        return outputRT;
    }
}
