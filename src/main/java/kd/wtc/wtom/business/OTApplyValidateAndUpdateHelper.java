/*
 * Rewrites bills in place during the unified overtime check. It gives unsaved bills an id, cuts
 * entry times to the minute, fills in duty dates, recomputes row durations and fills in
 * compensation types. The last three methods run their row logic through
 * OTBillVerifyAllHelper.checkEntries, so bills and rows excluded in unCheckInfoMap are left
 * untouched. That map and the check results are keyed by the bill id that initId assigns to
 * unsaved bills.
 */
package kd.wtc.wtom.business;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtom.common.constants.OTCheckTypeEnum;
import kd.wtc.wtom.common.model.otapply.OtUnUsedInfo;

/**
 * 加班统一校验中对单据的更新
 */
public class OTApplyValidateAndUpdateHelper {

    /**
     * 未保存过的单据（id 为 0）生成新 id
     */
    public static void initId(DynamicObject[] billDys) {
        for (DynamicObject billDy : billDys) {
            // A zero id marks a bill that is not saved yet; without a real id, every such bill
            // would share key 0 in the per-bill maps.
            if (billDy.getLong("id") == 0L) {
                billDy.set("id", ID.genLongId());
            }
        }
    }

    /**
     * 分录的开始、结束时间去掉秒和毫秒
     */
    public static void updateTimeToZeroSec(DynamicObject[] billDys) {
        for (DynamicObject billDy : billDys) {
            Map<String, String> entryInfo = OTApplyBillAssemblyResultService.getEntryInfo(billDy);
            for (DynamicObject entryDy : billDy.getDynamicObjectCollection(entryInfo.get("ENTRY_NAME"))) {
                for (String timeName : new String[] {entryInfo.get("START_TIME_NAME"), entryInfo.get("END_TIME_NAME")}) {
                    Date time = entryDy.getDate(timeName);
                    if (time != null) {
                        // Seconds and milliseconds are dropped, so 18:00:45 becomes 18:00:00 and
                        // later durations count whole minutes; null times are left as they are.
                        entryDy.set(timeName, DateUtils.truncate(time, Calendar.MINUTE));
                    }
                }
            }
        }
    }

    /**
     * 按时段的分录没有变更归属日期时填入其归属日期
     */
    public static void updateDutyInfo(DynamicObject[] billDys, OTBillVerifyAllHelper helper,
        Map<Long, OtUnUsedInfo> unCheckInfoMap) {
        helper.checkEntries(billDys, false, unCheckInfoMap, null, (billDy, entryInfo, entryDy) -> {
            // Only time-span rows are filled, and an existing changed duty date is kept. With it
            // null, getDutyDate returns the start time's day, so 2026-12-01 18:00 gives
            // 2026-12-01.
            if (!OTBillVerifyAllHelper.isDurationEntry(entryInfo) && entryDy.get("changedutydate") == null) {
                entryDy.set("changedutydate", helper.getDutyDate(entryInfo, entryDy));
            }
            // This rule never fails, so the null check type is never read.
            return null;
        });
    }

    /**
     * 手工录入时，有时段的分录按结束减开始重算时长（秒）
     */
    public static void updateOtBucket(DynamicObject[] billDys, OTBillVerifyAllHelper helper,
        Map<Long, OtUnUsedInfo> unCheckInfoMap, boolean isManual) {
        // Bills not entered by hand keep their stored durations.
        if (!isManual) {
            return;
        }
        helper.checkEntries(billDys, false, unCheckInfoMap, null, (billDy, entryInfo, entryDy) -> {
            Date start = entryDy.getDate(entryInfo.get("START_TIME_NAME"));
            Date end = entryDy.getDate(entryInfo.get("END_TIME_NAME"));
            if (start != null && end != null) {
                // Seconds between the two times, for either entry kind. After minute truncation,
                // 08:00:45 to 10:00:10 gives 7200.
                entryDy.set(entryInfo.get("OT_TIME_NAME"), (int) ((end.getTime() - start.getTime()) / 1000));
            }
            return null;
        });
    }

    /**
     * 分录未选补偿方式时取加班类型的补偿方式，仍没有则失败
     */
    public static Map<Long, BillCheckResult> updateCompensate(DynamicObject[] billDys, OTBillVerifyAllHelper helper,
        boolean firstErrorOnly, Map<Long, OtUnUsedInfo> unCheckInfoMap) {
        return helper.checkEntries(billDys, firstErrorOnly, unCheckInfoMap, OTCheckTypeEnum.COMPENSATE,
            (billDy, entryInfo, entryDy) -> {
                DynamicObject otType = entryDy.getDynamicObject(entryInfo.get("OT_TYPE_NAME"));
                // A blank row takes its overtime type's compensation type; a value already on the
                // row is never replaced.
                if (HRStringUtils.isBlank(entryDy.getString("compentype")) && otType != null) {
                    entryDy.set("compentype", otType.getString("compentype"));
                }
                if (HRStringUtils.isNotBlank(entryDy.getString("compentype"))) {
                    return null;
                }
                // If the value is still blank, for example when the type's own value is empty, the
                // row fails, and checkEntries puts the row number into the message.
                return ResManager.loadKDString("分录{0}行：请选择补偿方式。", "OTApplyValidateAndUpdateHelper_0",
                    "wtc-wtom-business", new Object[0]);
            });
    }
}
