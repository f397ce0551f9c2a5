/*
 * Names the kind of each unified-check failure; getCheckType returns the constant's own name, such
 * as "TIME_OVERLAP".
 */
package kd.wtc.wtom.common.constants;

/**
 * 加班统一校验的校验类型
 */
public enum OTCheckTypeEnum {
    FAIL_BY_OTHER_DATA,
    BEFORE_DUTY_DATE,
    TIME_BUCKET,
    TIME_OVERLAP,
    BASE_INFO,
    OVER_ONE_DAY,
    DATE_RANGE,
    COMPENSATE,
    ATTACHMENT;

    public String getCheckType() {
        return name();
    }
}
