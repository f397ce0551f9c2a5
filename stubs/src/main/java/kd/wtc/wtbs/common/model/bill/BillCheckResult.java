// Stand-in for the attendance base's check result of one bill: the verify flag, failed rows (-1 the header), messages.
package kd.wtc.wtbs.common.model.bill;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class BillCheckResult {
    private boolean verifyResult = true;
    private final Set<Integer> failEntryIndexList = new TreeSet<>();
    private final List<String> msg = new ArrayList<>();

    public static BillCheckResult fail(int index, String msg, String checkType) {
        BillCheckResult result = new BillCheckResult();
        result.setVerifyResult(false);
        result.failEntryIndexList.add(index);
        result.msg.add(msg);
        return result;
    }

    public boolean isVerifyResult() {
        return verifyResult;
    }

    public void setVerifyResult(boolean verifyResult) {
        this.verifyResult = verifyResult;
    }

    public Set<Integer> getFailEntryIndexList() {
        return failEntryIndexList;
    }

    public List<String> getMsg() {
        return msg;
    }
}
