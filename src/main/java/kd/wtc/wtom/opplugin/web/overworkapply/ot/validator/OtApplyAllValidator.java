/*
 * Runs the full set of overtime-bill checks over a batch and turns the failures into per-bill
 * error messages. validateProcess keeps only bills that are not marked as changes and not already
 * halted. It then normalizes them and calls each check on OTBillVerifyAllHelper in a fixed order.
 * Every result goes through saveFailReasonAndFailData, which stores it in allErrorInfo and records
 * the failed rows in a per-bill OtUnUsedInfo map that the next checks receive. validate then adds
 * import-only follow-on errors, merges all results per bill id, and reports each message on its
 * data entity.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot.validator;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyService;
import kd.wtc.wtbs.common.model.bill.BillCheckResult;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtom.business.OTApplyBillAssemblyResultService;
import kd.wtc.wtom.business.OTApplyValidateAndUpdateHelper;
import kd.wtc.wtom.business.OTBillVerifyAllHelper;
import kd.wtc.wtom.common.constants.OTCheckTypeEnum;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;
import kd.wtc.wtom.common.model.otapply.OtUnUsedInfo;

/**
 * 加班统一校验类
 */

public class OtApplyAllValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(BillUnifyService.class);

    /**
     * Per-bill flags supplied by the caller. An explicit false, like the one the integrity
     * validator's setFalseInfo writes when it gets the same map, makes validateProcess leave the
     * bill out of every check here.
     */
    private Map<Long, AtomicBoolean> pkIdAndContinueProcess;

    /**
     * Every non-empty check result map collected during one validation run, in call order. In
     * import mode the supplementary maps are added after them. validate merges them by bill id.
     */
    private final List<Map<Long, BillCheckResult>> allErrorInfo = new ArrayList<>(10);

    /**
     * Caller variables that are read only for the attachment check. "LIST_OP" marks a list
     * operation and "wtc_bill_attachment" holds attachment JSON. A null map skips that check.
     */
    private final Map<String, String> variables;

    /**
     * A null flag map is replaced by an empty one, so validateProcess can call get on it without a
     * null check.
     */
    public OtApplyAllValidator(Map<Long, AtomicBoolean> pkIdAndContinueProcess, Map<String, String> variables) {

        this.pkIdAndContinueProcess = pkIdAndContinueProcess;
        if (this.pkIdAndContinueProcess == null) {
            this.pkIdAndContinueProcess = new HashMap<>();
        }
        this.variables = variables;
    }

    @Override
    public void validate() {
        // 执行各项校验并收集错误结果
        validateProcess();
        // 进行错误信息处理
        boolean isImport = isImport();
        // Must run before the merge below, so that the follow-on row errors land in the same
        // merged result as the original failures.
        if (isImport) {
            supplementImportError();
        }

        // 对所以错误结果进行合并 方便输出错误信息
        Map<Long, BillCheckResult> afterGroup = Maps.newHashMapWithExpectedSize(10);
        for (Map<Long, BillCheckResult> resultMap : allErrorInfo) {
            for (Map.Entry<Long, BillCheckResult> billIdAndInfo : resultMap.entrySet()) {
                Long billId = billIdAndInfo.getKey();
                BillCheckResult failInfo = billIdAndInfo.getValue();

                BillCheckResult result = afterGroup.get(billId);
                // The first non-null result for a bill is stored as it is. Any later one, or a
                // null first entry, goes through mergeBillCheckResult. For example, a bill failing
                // both the duty-date and date-range checks ends with one merged result that holds
                // both sets of messages.
                if (result == null && failInfo != null) {
                    afterGroup.put(billId, failInfo);
                    continue;
                }
                BillCheckResult afterMergeResult =
                    OTApplyBillAssemblyResultService.mergeBillCheckResult(result, failInfo);
                afterGroup.put(billId, afterMergeResult);
            }
        }
        outputResultByJoinStr(afterGroup);
    }

    /**
     * For import only: when some rows of a bill fail, every other row of that bill also gets a
     * failure, so the whole bill is rejected with a message for each row.
     */
    private void supplementImportError() {
        // 获取批量 所有预检错误的 pkid 及其失败的分录下标
        Map<Long, Set<Integer>> pkIdAndFailIndex = new HashMap<>(16);
        for (Map<Long, BillCheckResult> resultMap : allErrorInfo) {
            for (Map.Entry<Long, BillCheckResult> idAndResult : resultMap.entrySet()) {
                Long id = idAndResult.getKey();
                BillCheckResult billCheckResult = idAndResult.getValue();
                // A set is created even for passing results. It stays empty, and such bills are
                // skipped by the isEmpty test below.
                Set<Integer> errorIndex = pkIdAndFailIndex.computeIfAbsent(id, key -> new HashSet<>(16));
                if (!billCheckResult.isVerifyResult()) {
                    errorIndex.addAll(billCheckResult.getFailEntryIndexList());
                }
            }
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long pkId = dataEntity.getDataEntity().getLong("id");
            Set<Integer> failIndex = pkIdAndFailIndex.get(pkId);
            if (CollectionUtils.isEmpty(failIndex)) {
                continue;
            }
            allErrorInfo.addAll(supplementImportErrorForOne(dataEntity, failIndex));
        }

    }

    /**
     * Builds one single-row failure map for each row index not already in failIndex. Example: 3 SC
     * rows, 0 SD rows and failIndex {1} give failures for index 0 ("分录1行") and index 2 ("分录3行"). A
     * header index of -1 never equals a loop index, so with failIndex {-1} every row gets the
     * message.
     */
    private List<Map<Long, BillCheckResult>> supplementImportErrorForOne(ExtendedDataEntity dataEntity,
        Set<Integer> failIndex) {
        List<Map<Long, BillCheckResult>> result = new ArrayList<>(10);
        long pkId = dataEntity.getDataEntity().getLong("id");
        int scSize = dataEntity.getDataEntity().getDynamicObjectCollection(OtApplyTypeEnum.OT_SC.getCode()).size();
        int sdSize = dataEntity.getDataEntity().getDynamicObjectCollection(OtApplyTypeEnum.OT_SD.getCode()).size();
        // The loop covers the larger of the two entry collections, so it works whichever
        // collection the bill fills.
        int returnSize = Math.max(scSize, sdSize);
        for (int i = 0; i < returnSize; i++) {
            if (failIndex.contains(i)) {
                continue;
            }
            Map<Long, BillCheckResult> resultMap = new HashMap<>(16);
            String tip = ResManager.loadKDString("分录{0}行：因其他分录导入失败。", "OtApplyAllValidator_3",
                "wtc-wtom-opplugin", new Object[] {});
            resultMap.put(pkId, BillCheckResult.fail(i, MessageFormat.format(tip, i + 1),
                OTCheckTypeEnum.FAIL_BY_OTHER_DATA.getCheckType()));
            result.add(resultMap);
        }

        return result;
    }

    /**
     * Adds each message of a failed merged result as a separate error on its entity. Bills with no
     * result or a passing result get none.
     */
    private void outputResultByJoinStr(Map<Long, BillCheckResult> afterGroup) {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {

            BillCheckResult billCheckResult = afterGroup.get(dataEntity.getDataEntity().getLong("id"));
            if (billCheckResult == null || billCheckResult.isVerifyResult()) {
                continue;
            }
            List<String> msg = billCheckResult.getMsg();
            for (String errorInfo : msg) {
                addErrorMessage(dataEntity, errorInfo);
            }
        }

    }

    /**
     * Runs the checks in a fixed order. Each check gets pkIdAndUnCheckInfo as filled by the
     * earlier ones, so moving a step changes which rows later checks see as already failed.
     */
    public void validateProcess() {

        Map<Long, OtUnUsedInfo> pkIdAndUnCheckInfo = new HashMap<>(16);

        // The auth entity is the entity type name of the first data entity. It stays empty when
        // the batch is empty.
        String attFileF7AuthEntity = "";
        if (getDataEntities().length > 0) {
            attFileF7AuthEntity = getDataEntities()[0].getDataEntity().getDataEntityType().getName();
        }

        List<DynamicObject> billDyList = Lists.newArrayListWithExpectedSize(10);
        for (int i = 0; i < getDataEntities().length; i++) {
            DynamicObject billDy = getDataEntities()[i].getDataEntity();
            boolean isChange = billDy.getBoolean("ischange");
            if (isChange) {
                continue;
            }
            // 已经存在错误的单据, 不再进行之后的校验
            Long billPkId = (Long)getDataEntities()[i].getBillPkId();
            AtomicBoolean atomicBoolean = pkIdAndContinueProcess.get(billPkId);
            // A bill with no flag is checked. Only a flag explicitly set to false excludes it.
            if (atomicBoolean != null && !atomicBoolean.get()) {
                continue;
            }

            billDyList.add(billDy);
        }

        DynamicObject[] billArr = billDyList.toArray(new DynamicObject[0]);

        // 完成初始化 ID 用于 区分 原先没有保存过的
        OTApplyValidateAndUpdateHelper.initId(billArr);
        // 忽略时间中的秒级
        OTApplyValidateAndUpdateHelper.updateTimeToZeroSec(billArr);
        // service 需要 UnifyBillApplyAttr 里面存了 AuthEntity 和 AuthAppId
        UnifyBillApplyAttr attr = new UnifyBillApplyAttr();
        // 获取一下 AuthAppId
        String appId = BillCommonService.getInstance().getAppIdFromOp(this.getOption());
        logger.info("OtApplyAllValidator_validateProcess appId = {}", appId);
        attr.setAttFileF7AuthAppId(appId);
        attr.setAttFileF7AuthEntity(attFileF7AuthEntity);
        attr.setAttFileAuthField("attfilebasef7");

        OTBillVerifyAllHelper billHelper =
            new OTBillVerifyAllHelper(billArr, Collections.emptyList(), attr);

        // 校验日期不能小于考勤核算周期
        Map<Long, BillCheckResult> beforeDutyCheckMap = billHelper.checkBeforeDutyDate(false, pkIdAndUnCheckInfo);
        saveFailReasonAndFailData(beforeDutyCheckMap, pkIdAndUnCheckInfo);
        if (logger.isDebugEnabled()) {
            logger.debug("OtApplyAllValidator_validateProcess beforeDutyCheckMap = {} pkIdAndUnCheckInfo = {}",
                JSON.toJSONString(beforeDutyCheckMap), JSON.toJSONString(pkIdAndUnCheckInfo));
        }

        // Duty info is updated only after the duty-date check has recorded its failed rows, which
        // this call also receives.
        OTApplyValidateAndUpdateHelper.updateDutyInfo(billArr, billHelper, pkIdAndUnCheckInfo);

        // Time buckets and times are checked and updated before the base-info and date-range
        // checks that follow.
        validateAndUpdateTimeInfo(billArr, attr, pkIdAndUnCheckInfo);

        Map<Long, BillCheckResult> beforeRuleInfo = billHelper.checkBeforeBaseInfo(pkIdAndUnCheckInfo);
        saveFailReasonAndFailData(beforeRuleInfo, pkIdAndUnCheckInfo);
        if (logger.isDebugEnabled()) {
            logger.debug("OtApplyAllValidator_validateProcess beforeRuleInfo = {} pkIdAndUnCheckInfo = {}",
                JSON.toJSONString(beforeRuleInfo), JSON.toJSONString(pkIdAndUnCheckInfo));
        }

        // 校验加班日期时长是否在日期类型的范围内
        Map<Long, BillCheckResult> afterRuleInfo = billHelper.checkAfterBaseInfo(pkIdAndUnCheckInfo);
        saveFailReasonAndFailData(afterRuleInfo, pkIdAndUnCheckInfo);
        if (logger.isDebugEnabled()) {
            logger.debug("OtApplyAllValidator_validateProcess afterRuleInfo = {} pkIdAndUnCheckInfo = {}",
                JSON.toJSONString(afterRuleInfo), JSON.toJSONString(pkIdAndUnCheckInfo));
        }

        // 判断 开始时间 是否小于 结束时间
        Map<Long, BillCheckResult> dataRangeResult = billHelper.checkDateRange(pkIdAndUnCheckInfo);
        saveFailReasonAndFailData(dataRangeResult, pkIdAndUnCheckInfo);
        if (logger.isDebugEnabled()) {
            logger.debug("OtApplyAllValidator_validateProcess dataRangeResult = {} pkIdAndUnCheckInfo = {}",
                JSON.toJSONString(dataRangeResult), JSON.toJSONString(pkIdAndUnCheckInfo));
        }

        boolean isImport = isImport();
        logger.info("OtApplyAllValidator_validateProcess isImport = {} ", isImport);

        // 校验是否 勾选补偿
        Map<Long, BillCheckResult> compensateResult =
            OTApplyValidateAndUpdateHelper.updateCompensate(billArr, billHelper, !isImport, pkIdAndUnCheckInfo);
        saveFailReasonAndFailData(compensateResult, pkIdAndUnCheckInfo);
        if (logger.isDebugEnabled()) {
            logger.debug("OtApplyAllValidator_validateProcess compensateResult = {} pkIdAndUnCheckInfo = {}",
                JSON.toJSONString(compensateResult), JSON.toJSONString(pkIdAndUnCheckInfo));
        }
        // 获取附件信息 校验
        if (variables != null && !isImport) {
            boolean isFromList = HRStringUtils.equals(variables.get("LIST_OP"), "LIST_OP_TRUE");
            String billAttachmentStr = variables.get("wtc_bill_attachment");
            List<Map<String, Object>> billAttachments = null;

            if (HRStringUtils.isNotEmpty(billAttachmentStr)) {
                // The attachments stay null when the variable is missing or empty. The check is
                // still called with null.
                billAttachments = SerializationUtils.fromJsonStringToList(billAttachmentStr, Map.class);
            }
            Map<Long, BillCheckResult> attachmentResult = billHelper.checkAttachmentFile(isFromList, billAttachments);
            saveFailReasonAndFailData(attachmentResult, pkIdAndUnCheckInfo);

        }

    }

    /**
     * Checks that time buckets exist, updates the buckets on the bills, then checks the times.
     * Each result feeds unCheckInfoMap just as in validateProcess.
     */
    private void validateAndUpdateTimeInfo(DynamicObject[] billDys, UnifyBillApplyAttr attr,
        Map<Long, OtUnUsedInfo> unCheckInfoMap) {

        boolean isImport = false;
        if (getOption().containsVariable("importtag_of_datasource")) {
            isImport = HRStringUtils.equals(Boolean.TRUE.toString(),
                getOption().getVariableValue("importtag_of_datasource"));
        }

        OTBillVerifyAllHelper timeBucketCheckHelper =
            new OTBillVerifyAllHelper(billDys, Collections.emptyList(), attr);

        // 校验是否存在 加班时间段 用于之后的 加班校验
        Map<Long, BillCheckResult> timeBucket = timeBucketCheckHelper.checkAllTimeBucket(!isImport, unCheckInfoMap);

        saveFailReasonAndFailData(timeBucket, unCheckInfoMap);

        if (logger.isDebugEnabled()) {
            logger.debug("OtApplyAllValidator_validateProcess timeBucket = {} pkIdAndUnCheckInfo = {}",
                JSON.toJSONString(timeBucket), JSON.toJSONString(unCheckInfoMap));
        }

        // 如果是 手工录入的话, 我们还需要重新校验一次时间段
        OTApplyValidateAndUpdateHelper.updateOtBucket(billDys, timeBucketCheckHelper, unCheckInfoMap, !isImport);

        // A new helper is built after updateOtBucket has changed the bills, and the time check
        // runs on it.
        OTBillVerifyAllHelper timeCheckHelper = new OTBillVerifyAllHelper(billDys, Collections.emptyList(), attr);
        Map<Long, BillCheckResult> timeResult = timeCheckHelper.checkAllTime(!isImport, unCheckInfoMap);

        saveFailReasonAndFailData(timeResult, unCheckInfoMap);

        if (logger.isDebugEnabled()) {
            logger.debug("OtApplyAllValidator_validateProcess timeResult = {} pkIdAndUnCheckInfo = {}",
                JSON.toJSONString(timeResult), JSON.toJSONString(unCheckInfoMap));
        }

    }

    /**
     * Ignores null or empty maps. Otherwise it keeps the whole map for the final merge and marks
     * failed rows in unCheckInfoMap. Index -1 means a header error and clears needCheck. Any other
     * index is added to unCheckIndex. For example, {-1, 2} gives needCheck false and unCheckIndex
     * {2}.
     */
    private void saveFailReasonAndFailData(Map<Long, BillCheckResult> checkResultMap,
        Map<Long, OtUnUsedInfo> unCheckInfoMap) {
        if (CollectionUtils.isEmpty(checkResultMap)) {
            return;
        }

        allErrorInfo.add(checkResultMap);

        for (Map.Entry<Long, BillCheckResult> checkResult : checkResultMap.entrySet()) {
            Long billId = checkResult.getKey();

            // The info object is created before the pass test, so every bill in the map gets an
            // entry, even a bill that passed.
            OtUnUsedInfo otUnUsedInfo = unCheckInfoMap.computeIfAbsent(billId, key -> new OtUnUsedInfo());
            BillCheckResult value = checkResult.getValue();
            if (value == null || value.isVerifyResult()) {
                continue;
            }

            Set<Integer> failEntryIndexList = value.getFailEntryIndexList();
            if (CollectionUtils.isEmpty(failEntryIndexList)) {
                continue;
            }

            // 可能出现 单据头错误 以及 entryIndex错误, 我们只取 entryIndex 错误的
            // 一旦单据头错误, 我们则不需要再检测 entryIndex 了
            if (otUnUsedInfo.isNeedCheck() && failEntryIndexList.contains(-1)) {
                otUnUsedInfo.setNeedCheck(false);
            }
            for (Integer failIndex : failEntryIndexList) {
                if (failIndex != -1) {
                    otUnUsedInfo.getUnCheckIndex().add(failIndex);
                }

            }
        }

    }

    /**
     * True only when the option holds "importtag_of_datasource" with the value "true". A missing
     * variable means a non-import run.
     */
    private boolean isImport() {
        boolean isImport = false;
        if (getOption().containsVariable("importtag_of_datasource")) {
            isImport = HRStringUtils.equals(Boolean.TRUE.toString(),
                getOption().getVariableValue("importtag_of_datasource"));
        }
        return isImport;
    }

}
