// Stand-in for the attendance base's bill check texts: row texts take the row number {0}, _SINGLE texts name no row.
package kd.wtc.wtbs.common.enums;

public enum ApplyBillCheckMsgEnum {
    EMPTYTYPE("第{0}行：请填写加班类型。"),
    EMPTYTYPE_SINGLE("请填写加班类型。"),
    EMPTYDATE("第{0}行：请填写加班日期。"),
    EMPTYDATE_SINGLE("请填写加班日期。"),
    EMPTYOTDTIME("第{0}行：请填写加班时长。"),
    EMPTYOTDTIME_SINGLE("请填写加班时长。"),
    EMPTYSTARTTIME("第{0}行：请填写开始时间。"),
    EMPTYSTARTTIME_SINGLE("请填写开始时间。"),
    EMPTYENDTIME("第{0}行：请填写结束时间。"),
    EMPTYENDTIME_SINGLE("请填写结束时间。"),
    NOOTINFO_SC("请填写加班时长明细。"),
    NOOTINFO_SD("请填写加班时段明细。");

    private final String msg;

    ApplyBillCheckMsgEnum(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
