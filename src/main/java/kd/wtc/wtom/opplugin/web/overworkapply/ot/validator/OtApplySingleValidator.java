/*
 * Rejects overtime application bills that use the single-person single-type style but hold more
 * than one row in either entry collection keyed by the OT_SC or OT_SD code.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.wtc.wtbs.business.bill.BillStyleService;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

/**
 * 加班单单人单类型校验
 */
public class OtApplySingleValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Each bill is checked on its own, and the loop goes on after an error, so every failing
        // bill gets its own message.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            BillStyleService billStyleService = BillStyleService.getInstance();
            //判断是不是单人单类型加班
            DynamicObject billDy = dataEntity.getDataEntity();
            boolean openSingleStyle = billStyleService.isOpenSingleStyle(billDy);
            if (openSingleStyle) {
                DynamicObjectCollection scColl = billDy.getDynamicObjectCollection(OtApplyTypeEnum.OT_SC.getCode());
                DynamicObjectCollection sdColl = billDy.getDynamicObjectCollection(OtApplyTypeEnum.OT_SD.getCode());
                // A null collection, or one with zero or one row, passes; for example, two OT_SD
                // rows fail even when the OT_SC collection is empty.
                if ((scColl != null && scColl.size() > 1) || (sdColl != null && sdColl.size() > 1)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("单人单类型分录数据大于1条，请联系管理员。", "OtApplySingleValidator_0", "wtc-wtom-opplugin", new Object[0]));
                }
            }
        }
    }
}
