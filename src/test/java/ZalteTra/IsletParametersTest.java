/*
 * Checks that per-image evaluation counts only the rows added since the previous call while the
 * total evaluates every row. It also checks that each evaluation appends one output row and
 * allocates a fresh histogram.
 */
package ZalteTra;

import static org.junit.Assert.*;

import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;

import org.junit.Test;

public class IsletParametersTest {

    /** a round islet of diameter d µm, as RoiGetter measures it */
    private static void addIslet(ResultsTable rt, double d) {
        rt.incrementCounter();
        rt.addValue("Area", Math.PI * d * d / 4);
        rt.addValue("Major", d);
        rt.addValue("Minor", d);
    }

    @Test
    public void eachImageTakesItsNewRowsAndTheTotalTakesAll() {
        ResultsTable rt = new ResultsTable();
        // Installs this table as the system table, which is the one IsletParameters reads.
        Analyzer.setResultsTable(rt);
        IsletParameters params = new IsletParameters(new Calibration(), 0);
        addIslet(rt, 100);
        // 49 µm lies below the lowest class bound of 50, so it counts in Islet No and the IEQ but
        // in no class.
        addIslet(rt, 49);
        params.paramsEval(0);
        int[] first = params.hDiam;
        assertArrayEquals(new int[]{0, 1, 0, 0, 0, 0, 0}, first);
        addIslet(rt, 400);
        params.paramsEval(1);
        assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0, 1}, params.hDiam);
        params.paramsEval();
        assertArrayEquals(new int[]{0, 1, 0, 0, 0, 0, 1}, params.hDiam);
        // The earlier array is unchanged because each evaluation allocates a new hDiam.
        assertArrayEquals(new int[]{0, 1, 0, 0, 0, 0, 0}, first);

        ResultsTable out = params.getOutputRT();
        assertEquals(3, out.size());
        assertEquals(2, out.getValue("Islet No", 0), 0);
        assertEquals(1, out.getValue("Islet No", 1), 0);
        double ieq = Math.pow(100 / 150.0, 3) + Math.pow(49 / 150.0, 3) + Math.pow(400 / 150.0, 3);
        assertEquals(ieq, out.getValue("totIEQSph", 2), 1e-9);
        // For a round islet Major times Minor squared equals d cubed, so the ellipsoid and sphere
        // IEQ match.
        assertEquals(ieq, out.getValue("totIEQEll", 2), 1e-9);
    }
}
