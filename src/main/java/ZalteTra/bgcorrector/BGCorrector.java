package ZalteTra.bgcorrector;

import ZalteTra.util.LBR;

/**
 * Corrects the uneven background of the brightness of an LBR image.
 */
public interface BGCorrector {
    /**
     * ParaboloidCorrector changes its argument in place and returns it.
     */
    LBR correct(LBR lbr);
}
