package ZalteTra;

import java.util.ArrayList;
import java.util.List;

/**
 * The Ricordi diameter classes.
 */
public class RicordiHistogram {

    /**
     * @return one label per class of Parameters.isletX, e.g. "50-100", ..., ">350"
     */
    public static List<String> getRicordiLabels() {
        int[] x = Parameters.isletX;
        List<String> labels = new ArrayList<>();
        // Each class ends at the next bound and the last is open-ended, so isletX needs at least
        // one bound.
        for (int i = 0; i < x.length - 1; i++)
            labels.add(x[i] + "-" + x[i + 1]);
        labels.add(">" + x[x.length - 1]);
        return labels;
    }
}
