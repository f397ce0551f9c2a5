// Stand-in for the attendance base's bill style service: the single style is the host setting "singlestyle".
package kd.wtc.wtbs.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

public class BillStyleService {
    private static final BillStyleService INSTANCE = new BillStyleService();

    public static BillStyleService getInstance() {
        return INSTANCE;
    }

    public boolean isOpenSingleStyle(DynamicObject bill) {
        return Boolean.getBoolean("singlestyle");
    }
}
