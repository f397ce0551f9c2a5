// Stand-in for the attendance base's bill types.
package kd.wtc.wtbs.common.enums.bill;

public enum BillTypeEnum {
    OVERTIMEBILL("加班单");

    private final String billName;

    BillTypeEnum(String billName) {
        this.billName = billName;
    }

    public String getBillName() {
        return billName;
    }
}
