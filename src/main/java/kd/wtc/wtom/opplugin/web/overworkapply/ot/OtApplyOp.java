/*
 * Operation plugin for overtime apply bills. It loads every header and entry field, then registers
 * the validators. Two of these validators run in a set order and share one map keyed by bill id,
 * and a third is added without an order. Before the transaction, submit operations stamp the
 * submitter and submit date on each bill. Bills whose ischange flag is false also have the entry
 * of the other apply type set to null, the overtime type list rebuilt, the total duration and its
 * text computed, and the bill's person copied onto every entry row.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtom.business.OTApplyBillAssemblyResultService;
import kd.wtc.wtom.business.OTBillHelper;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;
import kd.wtc.wtom.opplugin.web.overworkapply.ot.validator.OtApplyAllValidator;
import kd.wtc.wtom.opplugin.web.overworkapply.ot.validator.OtApplyIntegrityValidator;
import kd.wtc.wtom.opplugin.web.overworkapply.ot.validator.OtApplySingleValidator;

/**
 * @description 加班实体的操作插件
 */
public class OtApplyOp extends HRDataBaseOp {
    private static final Log logger = LogFactory.getLog(OtApplyOp.class);
    /**
     * 存放某个ID是否要继续校验。
     */
    private Map<Long, AtomicBoolean> pkIdAndContinue = new HashMap<>(16);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        //将表单的所有字段都查询出来
        // Loads every header field plus every field of both entry types, because later steps read,
        // clear and rewrite the entries.
        final DataEntityPropertyCollection properties = this.billEntityType.getProperties();
        // The entry collections appear in this list only as single properties, so the names of
        // their row fields are appended separately below.
        final List<String> fieldList = properties.stream()
                .map(IMetadata::getName)
                .collect(Collectors.toList());

        final EntryProp sdProperty = (EntryProp) properties.get(OtApplyTypeEnum.OT_SD.getCode());
        fieldList.addAll(getEntryEntityProp(sdProperty));
        final EntryProp scProperty = (EntryProp) properties.get(OtApplyTypeEnum.OT_SC.getCode());
        fieldList.addAll(getEntryEntityProp(scProperty));

        args.getFieldKeys().addAll(fieldList);
    }

    private List<String> getEntryEntityProp(EntryProp property) {
        // A null property yields an empty list, so a bill type that lacks one of the entries
        // contributes no extra field names.
        if (property == null) {
            return new ArrayList<>(0);
        }
        final IDataEntityType itemType = property.getItemType();
        return itemType.getProperties()
                .stream()
                .map(IMetadata::getName)
                .collect(Collectors.toList());
    }

    /**
     * 添加操作校验器。
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The option variables of the current operation are handed to the all-bill validator only.
        final Map<String, String> variables = this.getOption().getVariables();
        final OtApplyIntegrityValidator otApplyIntegrityValidator = new OtApplyIntegrityValidator(pkIdAndContinue);
        // Seq 1 and seq 2 make the integrity check run before the all-bill check, and both share
        // pkIdAndContinue; the single validator below has no seq set.
        otApplyIntegrityValidator.setSeq(1);
        args.addValidator(otApplyIntegrityValidator);

        final OtApplyAllValidator otApplyAllValidator = new OtApplyAllValidator(pkIdAndContinue, variables);
        otApplyAllValidator.setSeq(2);
        args.addValidator(otApplyAllValidator);

        args.addValidator(new OtApplySingleValidator());
    }

    /**
     * 操作之前更新提交时间和提交人的信息、填充加班类别、加班时长和分录人员。
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        final DynamicObject[] dataEntities = args.getDataEntities();
        // The time and user id are taken once, so every bill in one batch gets the same submit
        // date and submitter.
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject dataEntity : dataEntities) {
            this.resetCommitMessage(args.getOperationKey(), dataEntity, now, userId);
            // Bills with ischange set skip all derived-field filling and keep their entries as
            // they are; only the submit stamp applies to them.
            boolean isChange = dataEntity.getBoolean("ischange");
            if (!isChange) {
                // Clearing runs first so that the type list and the duration are derived after the
                // other apply type's entry has been set to null.
                cleanDataByOtApplyType(dataEntity);
                fillOwTypes(dataEntity);
                // vatimetext is built from this same total, so the number and its text stay in
                // step.
                BigDecimal vaTime = getVaTime(dataEntity);
                dataEntity.set("vatime", vaTime);
                dataEntity.set("vatimetext", OTBillHelper.getTimeStr(vaTime));

                Object personDy = dataEntity.getDynamicObject("personid");

                DynamicObjectCollection scEntry = dataEntity.getDynamicObjectCollection(OtApplyTypeEnum.OT_SC.getCode());
                for (DynamicObject scDy : scEntry) {
                    // Each SC row receives the bill's personid object in derson, and each SD row
                    // receives it in dperson.
                    scDy.set("derson", personDy);
                }
                DynamicObjectCollection sdEntry = dataEntity.getDynamicObjectCollection(OtApplyTypeEnum.OT_SD.getCode());
                for (DynamicObject sdDy : sdEntry) {
                    sdDy.set("dperson", personDy);
                }
            }

        }


    }

    /**
     * 根据不同的加班类型 清空不同的数据
     */
    private void cleanDataByOtApplyType(DynamicObject dataEntity) {
        // A null bill or a blank otapplytype leaves the data unchanged, and a type that is neither
        // SC nor SD clears nothing.
        if (dataEntity == null) {
            return;
        }
        String otApplyType = dataEntity.getString("otapplytype");
        if (HRStringUtils.isBlank(otApplyType)) {
            return;
        }
        // The type is matched against the enum num values, while the collections are addressed by
        // code; an SC bill drops its SD entry and an SD bill drops its SC entry.
        if (HRStringUtils.equals(otApplyType, OtApplyTypeEnum.OT_SC.getNum())) {
            dataEntity.set(OtApplyTypeEnum.OT_SD.getCode(), null);

        } else if (HRStringUtils.equals(otApplyType, OtApplyTypeEnum.OT_SD.getNum())) {
            dataEntity.set(OtApplyTypeEnum.OT_SC.getCode(), null);
        }

    }


    /**
     * 点击提交或者提交并审批才填充提交和提交人信息
     */
    private void resetCommitMessage(String operateKey, DynamicObject formEntity, Date now, long userId) {
        // Any other operation key leaves submitter and submitdate untouched.
        if (StringUtils.equalsAny(operateKey, "submit", "submiteffect")) {
            formEntity.set("submitter", userId);
            formEntity.set("submitdate", now);
        }
    }

    /**
     * 获取加班时长
     */
    private BigDecimal getVaTime(DynamicObject billDy) {
        // The total is summed over the rows of the entry that getEntryInfo names; an apply type
        // other than SC or SD adds nothing, so the result is zero.
        BigDecimal vaTime = BigDecimal.ZERO;
        final Map<String, String> entryInfo = OTApplyBillAssemblyResultService.getEntryInfo(billDy);
        DynamicObjectCollection entrys = billDy.getDynamicObjectCollection(entryInfo.get("ENTRY_NAME"));
        String applyType = billDy.getString("otapplytype");
        for (DynamicObject entryDy : entrys) {
            final Date startTime = entryDy.getDate(entryInfo.get("START_TIME_NAME"));
            final Date endTime = entryDy.getDate(entryInfo.get("END_TIME_NAME"));
            logger.info("OtApplyOp.getVaTime startTime = {},endTime = {}");
            // off班无时段时长统计
            if (startTime == null || endTime == null) {
                if (HRStringUtils.equals(OtApplyTypeEnum.OT_SC.getNum(), applyType)) {
                    logger.info("OtApplyOp.getVaTime off班无时段时长统计");
                    Object intTime = entryDy.get("otdtime");
                    BigDecimal offVaTime = (intTime == null) ? BigDecimal.ZERO : BigDecimal.valueOf((Integer) intTime);
                    offVaTime = offVaTime.multiply(BigDecimal.valueOf(1000));
                    vaTime = vaTime.add(offVaTime);
                    continue;
                }
            }
            if (HRStringUtils.equals(OtApplyTypeEnum.OT_SC.getNum(), applyType)) {
                // Seconds are zeroed on both ends before the epoch milliseconds are subtracted,
                // e.g. 08:00:45 to 10:30:10 is counted as 08:00 to 10:30 and adds 9,000,000.
                final Date startDate = filterSec(startTime);
                final Date endDate = filterSec(endTime);
                long startTimeNum = startDate.getTime();
                long endTimeNum = endDate.getTime();
                vaTime = vaTime.add(BigDecimal.valueOf(endTimeNum).subtract(BigDecimal.valueOf(startTimeNum)));
                //时长申请要统计时间
            } else if (HRStringUtils.equals(OtApplyTypeEnum.OT_SD.getNum(), applyType)) {
                // An SD row adds intottime multiplied by 1000, the same scaling that is applied to
                // otdtime above.
                vaTime = vaTime.add(new BigDecimal(entryDy.getInt("intottime")).multiply(new BigDecimal("1000")));
            }
        }
        logger.info("OtApplyOp.getVaTime intTime = {}", vaTime.intValue());
        return vaTime;
    }

    /**
     * 过滤秒数时间 不算秒数
     */
    private Date filterSec(Date startDate) {
        // The calendar uses the default time zone, and only the seconds field is set, so every
        // other field keeps the input's value.
        Calendar instance = Calendar.getInstance();
        instance.setTime(startDate);
        instance.set(Calendar.SECOND, 0);
        return instance.getTime();
    }

    /**
     * 填充加班类别信息
     */
    private void fillOwTypes(DynamicObject billDy) {
        final Map<String, String> entryInfo = OTApplyBillAssemblyResultService.getEntryInfo(billDy);
        DynamicObjectCollection types = billDy.getDynamicObjectCollection("overworktypes");
        // The list is cleared on every call, so it reflects only the current rows; with no rows it
        // stays empty.
        types.clear();
        DynamicObjectCollection entrys = billDy.getDynamicObjectCollection(entryInfo.get("ENTRY_NAME"));
        if (CollectionUtils.isEmpty(entrys)) {
            return;
        }
        for (DynamicObject entry : entrys) {
            // Each row that has a type adds one entry to overworktypes holding that type's primary
            // key in fbasedataid_id; rows with no type are skipped, and a repeated type gives a
            // repeated entry.
            DynamicObject type = entry.getDynamicObject(entryInfo.get("OT_TYPE_NAME"));
            if (type != null) {
                DynamicObject newType = types.addNew();
                newType.set("fbasedataid_id", type.getPkValue());
            }

        }
    }


}
