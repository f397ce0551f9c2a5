/*
 * Maps a bill's apply type to the entry and field keys that the other helpers use to read either
 * entry kind the same way. It also combines two check results of one bill into one. The update and
 * check loops call getEntryInfo once per bill, and they pass mergeBillCheckResult to Map.merge as
 * the merge function.
 */
package kd.wtc.wtom.business;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * 加班单分录信息与校验结果的组装
 */
public class OTApplyBillAssemblyResultService {

    /**
     * 按申请方式取分录及其字段标识；按时长以外的值都按时段处理。
     */
    public static Map<String, String> getEntryInfo(DynamicObject billDy) {
        Map<String, String> entryInfo = new HashMap<>(8);
        // Only the duration value "2" selects scentry; "1", null or any other value falls through
        // to sdentry.
        if (HRStringUtils.equals(billDy.getString("otapplytype"), OtApplyTypeEnum.OT_SC.getNum())) {
            entryInfo.put("ENTRY_NAME", OtApplyTypeEnum.OT_SC.getCode());
            entryInfo.put("OT_TYPE_NAME", "scottype");
            entryInfo.put("START_TIME_NAME", "otstarttime");
            entryInfo.put("END_TIME_NAME", "otendtime");
            entryInfo.put("OT_TIME_NAME", "otdtime");
        } else {
            entryInfo.put("ENTRY_NAME", OtApplyTypeEnum.OT_SD.getCode());
            entryInfo.put("OT_TYPE_NAME", "sdottype");
            entryInfo.put("START_TIME_NAME", "otstartdate");
            entryInfo.put("END_TIME_NAME", "otenddate");
            entryInfo.put("OT_TIME_NAME", "intottime");
        }
        return entryInfo;
    }

    /**
     * 合并同一单据的两个校验结果：任一失败即失败，失败行与提示信息合并。
     */
    public static BillCheckResult mergeBillCheckResult(BillCheckResult first, BillCheckResult second) {
        // When one side is null, the other result object itself is returned, not a copy.
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        BillCheckResult result = new BillCheckResult();
        // A bill fails if either result failed. Indexes and messages are appended first and then
        // second, so messages keep the order in which the results were merged.
        result.setVerifyResult(first.isVerifyResult() && second.isVerifyResult());
        result.getFailEntryIndexList().addAll(first.getFailEntryIndexList());
        result.getFailEntryIndexList().addAll(second.getFailEntryIndexList());
        result.getMsg().addAll(first.getMsg());
        result.getMsg().addAll(second.getMsg());
        return result;
    }
}
