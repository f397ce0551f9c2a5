/*
 * Operation plugin that, while the fields to load are being prepared, adds the changedutydate
 * field of the OT_SD entry to that list.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.wtc.wtom.common.constants.OtApplyTypeEnum;

public class OtApplyExtOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add(OtApplyTypeEnum.OT_SD.getCode() + ".changedutydate");
    }
}
