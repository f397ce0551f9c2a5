/*
 * Links each overtime apply type to the key of its entry and to the value stored in the bill's
 * otapplytype field.
 */
package kd.wtc.wtom.common.constants;

/**
 * 加班申请方式：按时段（分录 sdentry）或按时长（分录 scentry）
 */
public enum OtApplyTypeEnum {
    OT_SD("sdentry", "1"),
    OT_SC("scentry", "2");

    /**
     * 分录标识
     */
    private final String code;

    /**
     * 单据上 otapplytype 的值
     */
    private final String num;

    OtApplyTypeEnum(String code, String num) {
        this.code = code;
        this.num = num;
    }

    public String getCode() {
        return code;
    }

    public String getNum() {
        return num;
    }
}
