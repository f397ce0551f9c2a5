// Stand-in for the attendance base's bill service: answers from the bills and the option alone.
package kd.wtc.wtbs.business.bill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BillCommonService {
    private static final BillCommonService INSTANCE = new BillCommonService();

    public static BillCommonService getInstance() {
        return INSTANCE;
    }

    /**
     * The id and number of every bill's attendance file that is discarded.
     */
    public Map<Long, String> getDiscardAttFileBoId(ExtendedDataEntity[] dataEntities) {
        Map<Long, String> discarded = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject attFile = dataEntity.getDataEntity().getDynamicObject("attfile");
            if (attFile != null && attFile.getBoolean("discard")) {
                discarded.put(attFile.getLong("id"), attFile.getString("number"));
            }
        }
        return discarded;
    }

    public String getAppIdFromOp(OperateOption option) {
        return option.getVariableValue("appid");
    }
}
