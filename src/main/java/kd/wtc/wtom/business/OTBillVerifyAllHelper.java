/*
 * Runs the row and header rules of the unified overtime check over one batch of bills. Each rule
 * method returns the merged failures for that rule, keyed by bill id. checkEntries walks each
 * bill's rows through an EntryRule, and checkHeads applies one rule per bill. The batch and the
 * extra bills for the overlap rule are fixed at construction. The skip info is passed to each
 * call, so any change to it between calls changes which bills and rows later rules visit.
 */
package kd.wtc.wtom.business;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtom.common.constants.OTCheckTypeEnum;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;
import kd.wtc.wtom.common.model.otapply.OtUnUsedInfo;

/**
 * 加班单统一校验：一个循环走完仍需校验的单据和分录行，每项校验只给出自己的规则。
 * 返回的结果只含失败的单据，分录下标从 0 开始，单据头为 -1，提示信息中的行号从 1 开始。
 */
public class OTBillVerifyAllHelper {

    private static final String PROJECT = "wtc-wtom-business";

    private static final long ONE_DAY_SECONDS = 86400L;

    /**
     * The batch under check. checkHeads and every rule method use it, while checkEntries walks
     * whatever array it is given.
     */
    private final DynamicObject[] billDys;

    /**
     * 本批之外、参与时段重叠校验的单据
     */
    private final List<DynamicObject> otherBillDys;

    private final UnifyBillApplyAttr attr;

    public OTBillVerifyAllHelper(DynamicObject[] billDys, List<DynamicObject> otherBillDys, UnifyBillApplyAttr attr) {
        this.billDys = billDys;
        this.otherBillDys = otherBillDys;
        this.attr = attr;
    }

    /**
     * 一行的规则：失败时返回带行号 {0} 的提示，通过返回 null；更新类规则可在此改写分录行。
     */
    public interface EntryRule {
        String check(DynamicObject billDy, Map<String, String> entryInfo, DynamicObject entryDy);
    }

    /**
     * 逐单逐行执行规则，跳过整单不再校验的单据和已失败的行；firstErrorOnly 时一张单据在第一条失败行停止。
     */
    public Map<Long, BillCheckResult> checkEntries(DynamicObject[] bills, boolean firstErrorOnly,
        Map<Long, OtUnUsedInfo> unCheckInfoMap, OTCheckTypeEnum checkType, EntryRule rule) {
        // Only bills with at least one failing row get a key, so a batch where every row passes
        // yields an empty map.
        Map<Long, BillCheckResult> result = new HashMap<>(16);
        for (DynamicObject billDy : bills) {
            long billId = billDy.getLong("id");
            OtUnUsedInfo unUsedInfo = unCheckInfoMap.get(billId);
            // A bill marked as needing no further checks is skipped whole; a bill missing from the
            // map is checked in full.
            if (unUsedInfo != null && !unUsedInfo.isNeedCheck()) {
                continue;
            }
            Map<String, String> entryInfo = OTApplyBillAssemblyResultService.getEntryInfo(billDy);
            List<DynamicObject> entry = billDy.getDynamicObjectCollection(entryInfo.get("ENTRY_NAME"));
            for (int i = 0; i < entry.size(); i++) {
                if (unUsedInfo != null && unUsedInfo.getUnCheckIndex().contains(i)) {
                    continue;
                }
                String msg = rule.check(billDy, entryInfo, entry.get(i));
                if (msg != null) {
                    // {0} in the rule's message becomes the 1-based row, so index 1 is reported as
                    // row 2. A later failure of the same bill is merged into its earlier result.
                    result.merge(billId, BillCheckResult.fail(i, MessageFormat.format(msg, i + 1), checkType.getCheckType()),
                        OTApplyBillAssemblyResultService::mergeBillCheckResult);
                    if (firstErrorOnly) {
                        // Only the first failing row of this bill is reported; the loop moves on
                        // to the next bill.
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Header counterpart of checkEntries over the batch: each failing bill gets one result with
     * index -1, and its message is used as is, with no row number.
     */
    private Map<Long, BillCheckResult> checkHeads(Map<Long, OtUnUsedInfo> unCheckInfoMap, OTCheckTypeEnum checkType,
        Function<DynamicObject, String> rule) {
        Map<Long, BillCheckResult> result = new HashMap<>(16);
        for (DynamicObject billDy : billDys) {
            OtUnUsedInfo unUsedInfo = unCheckInfoMap.get(billDy.getLong("id"));
            if (unUsedInfo != null && !unUsedInfo.isNeedCheck()) {
                continue;
            }
            String msg = rule.apply(billDy);
            if (msg != null) {
                // put is enough because one header rule gives at most one message per bill.
                result.put(billDy.getLong("id"), BillCheckResult.fail(-1, msg, checkType.getCheckType()));
            }
        }
        return result;
    }

    /**
     * Duration entries are recognised by the entry key that getEntryInfo chose, so the map passed
     * in must come from it.
     */
    public static boolean isDurationEntry(Map<String, String> entryInfo) {
        return OtApplyTypeEnum.OT_SC.getCode().equals(entryInfo.get("ENTRY_NAME"));
    }

    /**
     * 归属日期：按时长取加班日期；按时段取变更的归属日期，没有则取开始时间当天。
     */
    public Date getDutyDate(Map<String, String> entryInfo, DynamicObject entryDy) {
        // Duration rows use their overtime date as stored. Time-span rows prefer a changed duty
        // date, which is returned without truncation.
        if (isDurationEntry(entryInfo)) {
            return entryDy.getDate("otdate");
        }
        Date changeDutyDate = entryDy.getDate("changedutydate");
        if (changeDutyDate != null) {
            return changeDutyDate;
        }
        Date startDate = entryDy.getDate("otstartdate");
        // The fallback is the start time's day at 00:00. Without a start time the duty date is
        // null, and the duty date rule passes the row.
        return startDate == null ? null : DateUtils.truncate(startDate, Calendar.DATE);
    }

    /**
     * Primary key of the applicant, or null when the bill has none; the overlap and file-owner
     * rules use it to compare applicants.
     */
    private static Object getPersonId(DynamicObject billDy) {
        DynamicObject person = billDy.getDynamicObject("personid");
        return person == null ? null : person.getPkValue();
    }

    /**
     * 归属日期早于考勤档案的核算开始日期
     */
    public Map<Long, BillCheckResult> checkBeforeDutyDate(boolean firstErrorOnly, Map<Long, OtUnUsedInfo> unCheckInfoMap) {
        return checkEntries(billDys, firstErrorOnly, unCheckInfoMap, OTCheckTypeEnum.BEFORE_DUTY_DATE,
            (billDy, entryInfo, entryDy) -> {
                DynamicObject attFile = billDy.getDynamicObject("attfile");
                Date startDate = attFile == null ? null : attFile.getDate("startdate");
                Date dutyDate = getDutyDate(entryInfo, entryDy);
                // A missing file start date or duty date passes. Both dates are cut to the day, so
                // only an earlier day fails: a file starting 2026-12-02 rejects a row on
                // 2026-12-01 but accepts one at any hour of 2026-12-02.
                if (startDate == null || dutyDate == null
                        || !DateUtils.truncate(dutyDate, Calendar.DATE).before(DateUtils.truncate(startDate, Calendar.DATE))) {
                    return null;
                }
                return ResManager.loadKDString("分录{0}行：加班归属日期早于考勤核算周期。", "OTBillVerifyAllHelper_0", PROJECT, new Object[0]);
            });
    }

    /**
     * 按时段须填开始和结束时间；按时长两者同填或同不填
     */
    public Map<Long, BillCheckResult> checkAllTimeBucket(boolean firstErrorOnly, Map<Long, OtUnUsedInfo> unCheckInfoMap) {
        return checkEntries(billDys, firstErrorOnly, unCheckInfoMap, OTCheckTypeEnum.TIME_BUCKET,
            (billDy, entryInfo, entryDy) -> {
                boolean hasStart = entryDy.get(entryInfo.get("START_TIME_NAME")) != null;
                boolean hasEnd = entryDy.get(entryInfo.get("END_TIME_NAME")) != null;
                // Time-span rows need both ends. Duration rows pass with both ends or neither, so
                // a duration row with only a start fails.
                if (isDurationEntry(entryInfo) ? hasStart == hasEnd : hasStart && hasEnd) {
                    return null;
                }
                return ResManager.loadKDString("分录{0}行：请同时填写加班开始时间和结束时间。", "OTBillVerifyAllHelper_1", PROJECT, new Object[0]);
            });
    }

    /**
     * 同一人的加班时段不能重叠：本单、本批及其他单据
     */
    public Map<Long, BillCheckResult> checkAllTime(boolean firstErrorOnly, Map<Long, OtUnUsedInfo> unCheckInfoMap) {
        // The candidates are this batch plus the outside bills, so each row is compared with rows
        // of its own bill, of other bills in the batch and of the outside bills.
        List<DynamicObject> allBills = new ArrayList<>(Arrays.asList(billDys));
        allBills.addAll(otherBillDys);
        return checkEntries(billDys, firstErrorOnly, unCheckInfoMap, OTCheckTypeEnum.TIME_OVERLAP,
            (billDy, entryInfo, entryDy) -> {
                Date start = entryDy.getDate(entryInfo.get("START_TIME_NAME"));
                Date end = entryDy.getDate(entryInfo.get("END_TIME_NAME"));
                Object personId = getPersonId(billDy);
                if (start == null || end == null || personId == null) {
                    return null;
                }
                for (DynamicObject otherBill : allBills) {
                    // Only bills with the same applicant key count, so bills of different people
                    // may overlap freely.
                    if (!Objects.equals(personId, getPersonId(otherBill))) {
                        continue;
                    }
                    // Each candidate bill is read through its own entry keys, so one person's
                    // time-span rows and duration rows are compared with each other.
                    Map<String, String> otherInfo = OTApplyBillAssemblyResultService.getEntryInfo(otherBill);
                    for (DynamicObject otherDy : otherBill.getDynamicObjectCollection(otherInfo.get("ENTRY_NAME"))) {
                        Date otherStart = otherDy.getDate(otherInfo.get("START_TIME_NAME"));
                        Date otherEnd = otherDy.getDate(otherInfo.get("END_TIME_NAME"));
                        // The identity test excludes the row itself. Two spans overlap when each
                        // starts before the other ends. Touching spans such as 18:00 to 19:00 and
                        // 19:00 to 20:00 pass, while 18:00 to 20:00 and 19:00 to 21:00 fail, and
                        // both rows are reported.
                        if (otherDy != entryDy && otherStart != null && otherEnd != null
                                && start.before(otherEnd) && otherStart.before(end)) {
                            return ResManager.loadKDString("分录{0}行：加班时段与已有加班时段重叠。", "OTBillVerifyAllHelper_2", PROJECT, new Object[0]);
                        }
                    }
                }
                return null;
            });
    }

    /**
     * 单据头：须有考勤档案，且考勤档案属于申请人
     */
    public Map<Long, BillCheckResult> checkBeforeBaseInfo(Map<Long, OtUnUsedInfo> unCheckInfoMap) {
        return checkHeads(unCheckInfoMap, OTCheckTypeEnum.BASE_INFO, billDy -> {
            DynamicObject attFile = billDy.getDynamicObject("attfile");
            if (attFile == null) {
                return ResManager.loadKDString("请填写考勤档案。", "OTBillVerifyAllHelper_3", PROJECT, new Object[0]);
            }
            DynamicObject person = attFile.getDynamicObject("person");
            // The file's person must have the same primary key as the applicant. A file without a
            // person fails.
            if (person == null || !Objects.equals(person.getPkValue(), getPersonId(billDy))) {
                return ResManager.loadKDString("考勤档案不属于申请人。", "OTBillVerifyAllHelper_4", PROJECT, new Object[0]);
            }
            return null;
        });
    }

    /**
     * 加班时长不能超过一天
     */
    public Map<Long, BillCheckResult> checkAfterBaseInfo(Map<Long, OtUnUsedInfo> unCheckInfoMap) {
        // The row's duration field, intottime or otdtime, is read as seconds, so 86400 passes and
        // 90000 fails. Every failing row is reported.
        return checkEntries(billDys, false, unCheckInfoMap, OTCheckTypeEnum.OVER_ONE_DAY,
            (billDy, entryInfo, entryDy) -> entryDy.getLong(entryInfo.get("OT_TIME_NAME")) <= ONE_DAY_SECONDS ? null
                : ResManager.loadKDString("分录{0}行：加班时长不能超过24小时。", "OTBillVerifyAllHelper_5", PROJECT, new Object[0]));
    }

    /**
     * 开始时间须早于结束时间
     */
    public Map<Long, BillCheckResult> checkDateRange(Map<Long, OtUnUsedInfo> unCheckInfoMap) {
        return checkEntries(billDys, false, unCheckInfoMap, OTCheckTypeEnum.DATE_RANGE,
            (billDy, entryInfo, entryDy) -> {
                Date start = entryDy.getDate(entryInfo.get("START_TIME_NAME"));
                Date end = entryDy.getDate(entryInfo.get("END_TIME_NAME"));
                // Equal times fail, as does 23:00 to 22:00. Spans with a missing end are handled
                // by the time-bucket rule instead.
                if (start == null || end == null || start.before(end)) {
                    return null;
                }
                return ResManager.loadKDString("分录{0}行：开始时间须早于结束时间。", "OTBillVerifyAllHelper_6", PROJECT, new Object[0]);
            });
    }

    /**
     * 从表单提交时，加班类型要求附件而单据没有附件则失败；从列表操作不校验。
     */
    public Map<Long, BillCheckResult> checkAttachmentFile(boolean isFromList, List<Map<String, Object>> billAttachments) {
        if (isFromList) {
            return new HashMap<>(0);
        }
        // An empty skip map means every bill of the batch is checked, whatever failed earlier.
        return checkHeads(Collections.emptyMap(), OTCheckTypeEnum.ATTACHMENT, billDy -> {
            // One attachment list serves every bill in the batch, and any attachment in it passes
            // them all.
            if (!CollectionUtils.isEmpty(billAttachments)) {
                return null;
            }
            Map<String, String> entryInfo = OTApplyBillAssemblyResultService.getEntryInfo(billDy);
            for (DynamicObject entryDy : billDy.getDynamicObjectCollection(entryInfo.get("ENTRY_NAME"))) {
                DynamicObject otType = entryDy.getDynamicObject(entryInfo.get("OT_TYPE_NAME"));
                // The first row whose type requires an attachment fails the whole bill once, with
                // a header message.
                if (otType != null && otType.getBoolean("needattachment")) {
                    return ResManager.loadKDString("加班类型要求上传附件，请上传附件。", "OTBillVerifyAllHelper_7", PROJECT, new Object[0]);
                }
            }
            return null;
        });
    }
}
