/*
 * Formats a millisecond overtime total as localized hours and minutes.
 */
package kd.wtc.wtom.business;

import java.math.BigDecimal;
import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;

/**
 * 加班单工具类
 */
public class OTBillHelper {

    /**
     * 毫秒时长转为“X小时Y分钟”，不足一分钟的部分舍去。
     */
    public static String getTimeStr(BigDecimal vaTime) {
        // Integer division drops any part under a minute, so 9000000 ms gives 150 minutes, shown
        // as 2 and 30.
        long minutes = vaTime.longValue() / 60000;
        String pattern = ResManager.loadKDString("{0}小时{1}分钟", "OTBillHelper_0", "wtc-wtom-business", new Object[0]);
        return MessageFormat.format(pattern, String.valueOf(minutes / 60), String.valueOf(minutes % 60));
    }
}
