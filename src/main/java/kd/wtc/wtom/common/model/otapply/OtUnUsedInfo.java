/*
 * Holds one bill's skip state, which checkEntries and checkHeads read before each rule.
 */
package kd.wtc.wtom.common.model.otapply;

import java.util.HashSet;
import java.util.Set;

/**
 * 一张单据之后不再校验的部分：单据头已出错时整张单据不再校验，否则跳过已出错的分录行
 */
public class OtUnUsedInfo {
    private boolean needCheck = true;

    private final Set<Integer> unCheckIndex = new HashSet<>(16);

    public boolean isNeedCheck() {
        return needCheck;
    }

    public void setNeedCheck(boolean needCheck) {
        this.needCheck = needCheck;
    }

    /**
     * Returns the live set, so indexes a caller adds take effect at once; they are 0-based row
     * positions.
     */
    public Set<Integer> getUnCheckIndex() {
        return unCheckIndex;
    }
}
