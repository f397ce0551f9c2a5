/*
 * Checks that each overtime bill is complete before the wider checks run. A bill whose attached
 * file is on the discard list fails at once. Otherwise, unless it is marked as a change, it must
 * have detail rows, and each row must fill the required fields for its apply type (SC or SD).
 * Every failing bill gets a false flag in the shared pkIdAndContinue map, keyed by primary key.
 * Row-level messages are added only for import, so a non-import failure only sets the flag.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot.validator;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillStyleService;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.common.enums.ApplyBillCheckMsgEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtom.business.OTApplyBillAssemblyResultService;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * 加班申请完整性校验类
 */
public class OtApplyIntegrityValidator extends AbstractValidator {

    /**
     * Flags by bill primary key. A false value is written for every bill that fails here.
     */
    private Map<Long, AtomicBoolean> pkIdAndContinue;

    /**
     * Maps each required SC row field to its message template. The single-style flag of the bill
     * picks the wording. The template is later formatted with the 1-based row number.
     */
    private Map<String, String> getScEntryMustInput(DynamicObject checkDy){
        // 看一下 是否启用了单产品模式
        boolean openSingleStyle = BillStyleService.getInstance().isOpenSingleStyle(checkDy);

        Map<String, String> scEntryMustInput = new HashMap<>(16);
        if (openSingleStyle) {
            scEntryMustInput.put("scottype", ApplyBillCheckMsgEnum.EMPTYTYPE_SINGLE.getMsg());
            scEntryMustInput.put("otdate", ApplyBillCheckMsgEnum.EMPTYDATE_SINGLE.getMsg());
            scEntryMustInput.put("otdtime", ApplyBillCheckMsgEnum.EMPTYOTDTIME_SINGLE.getMsg());
        } else {
            scEntryMustInput.put("scottype", ApplyBillCheckMsgEnum.EMPTYTYPE.getMsg());
            scEntryMustInput.put("otdate", ApplyBillCheckMsgEnum.EMPTYDATE.getMsg());
            scEntryMustInput.put("otdtime", ApplyBillCheckMsgEnum.EMPTYOTDTIME.getMsg());
        }
        return scEntryMustInput;
    }

    /**
     * The SD version of the required-field map, covering type, start time and end time.
     */
    private Map<String, String> getSdEntryMustInput(DynamicObject checkDy){
        // 看一下 是否启用了单产品模式
        boolean openSingleStyle = BillStyleService.getInstance().isOpenSingleStyle(checkDy);

        Map<String, String> sdEntryMustInput = new HashMap<>(16);
        if (openSingleStyle) {
            sdEntryMustInput.put("sdottype", ApplyBillCheckMsgEnum.EMPTYTYPE_SINGLE.getMsg());
            sdEntryMustInput.put("otstartdate", ApplyBillCheckMsgEnum.EMPTYSTARTTIME_SINGLE.getMsg());
            sdEntryMustInput.put("otenddate", ApplyBillCheckMsgEnum.EMPTYENDTIME_SINGLE.getMsg());
        } else {
            sdEntryMustInput.put("sdottype", ApplyBillCheckMsgEnum.EMPTYTYPE.getMsg());
            sdEntryMustInput.put("otstartdate", ApplyBillCheckMsgEnum.EMPTYSTARTTIME.getMsg());
            sdEntryMustInput.put("otenddate", ApplyBillCheckMsgEnum.EMPTYENDTIME.getMsg());
        }
        return sdEntryMustInput;
    }



    /**
     * A null map is replaced by an empty one. Flags written into it are then not visible to the
     * caller.
     */
    public OtApplyIntegrityValidator(Map<Long, AtomicBoolean> pkIdAndContinue) {
        this.pkIdAndContinue = pkIdAndContinue;
        if (this.pkIdAndContinue == null) {
            this.pkIdAndContinue = new HashMap<>(16);
        }

    }

    @Override
    public void validate() {
        // 附件文件与考勤申请附件、未过期校验, 一次性把数据取出来
        Map<Long, String> discardAttFileBoIdMap =
                BillCommonService.getInstance().getDiscardAttFileBoId(getDataEntities());

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billDy = dataEntity.getDataEntity();
            DynamicObject attFile = billDy.getDynamicObject("attfile");

            String attFileNumber;

            // A discarded file fails the bill and skips all row checks for it.
            if (attFile != null
                    && HRStringUtils.isNotEmpty(attFileNumber = discardAttFileBoIdMap.get(attFile.getLong("id")))) {
                addErrorMessage(dataEntity,
                        BillUnifyKDStringHelper
                                .notEffAttFile(BillTypeEnum.OVERTIMEBILL.getBillName(), attFileNumber));
                setFalseInfo(dataEntity);
            } else {
                // 校验是否勾选变更 , 如果勾选了, 则不用校验
                boolean isChange = billDy.getBoolean("ischange");
                if (isChange) {
                    continue;
                }

                // 获取单据体对应的字段信息
                Map<String, String> entryInfo = OTApplyBillAssemblyResultService.getEntryInfo(billDy);

                // The entry collection name comes from getEntryInfo, so the same code reads SC or
                // SD rows.
                DynamicObjectCollection entry = billDy.getDynamicObjectCollection(entryInfo.get("ENTRY_NAME"));

                // 校验是否存在 明细行, 存在则继续检验
                if (CollectionUtils.isEmpty(entry)) {
                    // A missing row list fails the bill, with a message that depends on whether
                    // otapplytype is the SC number.
                    if (OtApplyTypeEnum.OT_SC.getNum().equals(dataEntity.getValue("otapplytype"))) {
                        addErrorMessage(dataEntity, ApplyBillCheckMsgEnum.NOOTINFO_SC.getMsg());
                    } else {
                        addErrorMessage(dataEntity, ApplyBillCheckMsgEnum.NOOTINFO_SD.getMsg());
                    }
                    setFalseInfo(dataEntity);
                }

                // Rows are numbered from 1 in the messages. Entry 0 is reported as row 1.
                for (int i = 0; i < entry.size(); i++) {
                    //查看分录中是否有必填字段为空的情况
                    entryFieldMustInput(dataEntity, entry.get(i), i + 1);
                }
            }
        }
    }

    /**
     * 校验分录中的字段
     *
     * @param dataEntity 加班单据数据
     * @param entryDy 加班明细行
     */
    private void entryFieldMustInput(ExtendedDataEntity dataEntity, DynamicObject entryDy, Integer index) {
        // Any otapplytype other than the SC number, including null, uses the SD field list.
        if (OtApplyTypeEnum.OT_SC.getNum().equals(dataEntity.getValue("otapplytype"))) {
            checkEntryFieldMustInput(dataEntity, entryDy, getScEntryMustInput(dataEntity.getDataEntity()), index);
        } else {
            checkEntryFieldMustInput(dataEntity, entryDy, getSdEntryMustInput(dataEntity.getDataEntity()), index);
        }
    }

    /**
     * 校验分录中的字段
     *
     * @param dataEntity 加班单据数据
     * @param entryDy 加班明细行
     * @param fieldKeyAndInfo 需校验的字段key和提示信息的Map集合
     * @param index 明细行行号
     */
    private void checkEntryFieldMustInput(ExtendedDataEntity dataEntity, DynamicObject entryDy,
        Map<String, String> fieldKeyAndInfo, Integer index) {
        // Import mode is true only when the option variable "importtag_of_datasource" equals
        // "true".
        boolean isImport = false;
        if (getOption().containsVariable("importtag_of_datasource")) {
            isImport = HRStringUtils.equals(Boolean.TRUE.toString(),
                getOption().getVariableValue("importtag_of_datasource"));
        }
        // 遍历所有需要校验的字段，为空则报错
        for (Map.Entry<String, String> entry : fieldKeyAndInfo.entrySet()) {
            Object value = entryDy.get(entry.getKey());
            String key = entry.getKey();
            String msg = MessageFormat.format(entry.getValue(), index);   // 根据明细行行号拼装错误提示信息
            if (HRStringUtils.equals("otdtime", key)) {
                // 加班时间值为 -1 时视为未填写
                if (Integer.valueOf(-1).equals(value)) {
                    // The message is added only during import. Outside import the bill is still
                    // flagged, but no message is added.
                    if (isImport) {
                        addErrorMessage(dataEntity, msg);
                    }
                    setFalseInfo(dataEntity);
                }
            }
            if (value == null) {
                if (isImport) {
                    addErrorMessage(dataEntity, msg);
                }
                setFalseInfo(dataEntity);
            }
        }
    }

    /**
     * Reuses the existing AtomicBoolean for the bill, if there is one, so any holder of that
     * object sees false. Otherwise it stores a new false flag under the primary key.
     */
    private void setFalseInfo(ExtendedDataEntity dataEntity) {
        Long pkId = (Long) dataEntity.getDataEntity().getPkValue();
        AtomicBoolean atomicBoolean = pkIdAndContinue.get(pkId);
        if (atomicBoolean == null) {
            atomicBoolean = new AtomicBoolean();
        }
        atomicBoolean.set(false);
        pkIdAndContinue.put(pkId, atomicBoolean);
    }

}
