// Stand-in for the attendance base's bill texts.
package kd.wtc.wtbs.business.bill;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;

public class BillUnifyKDStringHelper {
    public static String notEffAttFile(String billName, String attFileNumber) {
        return MessageFormat.format(ResManager.loadKDString("考勤档案{1}已废弃，不能提交{0}。",
                "BillUnifyKDStringHelper_0", "wtc-wtbs-business"), billName, attFileNumber);
    }
}
