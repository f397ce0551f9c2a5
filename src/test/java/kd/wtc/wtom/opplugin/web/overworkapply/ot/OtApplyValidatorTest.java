/*
 * Submits bills through OperationRunner and checks the messages each validator reports, and which
 * rows the unified check rewrites. errors maps a bill's index in the batch to its messages, and a
 * null entry means the bill passed. The cases cover integrity checks, import-only checks, the
 * singlestyle system property, merged row messages, duty dates, spans, header failures and
 * attachments.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static kd.wtc.wtom.opplugin.web.overworkapply.ot.OperationRunner.run;
import static kd.wtc.wtom.opplugin.web.overworkapply.ot.OperationRunner.scBill;
import static kd.wtc.wtom.opplugin.web.overworkapply.ot.OperationRunner.scRow;
import static kd.wtc.wtom.opplugin.web.overworkapply.ot.OperationRunner.sdBill;
import static kd.wtc.wtom.opplugin.web.overworkapply.ot.OperationRunner.sdRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.OperationHost;
import kd.bos.dataentity.entity.DynamicObject;

class OtApplyValidatorTest {

    /**
     * An overtime type with an empty compensation type, so rows using it cannot be filled and fail
     * the compensation rule.
     */
    private static final String NO_COMPENSATE_TYPE = "{id:203,number:'OT3',compentype:'',needattachment:false}";

    private static Map<Integer, List<String>> errors(String... bills) throws Exception {
        return run("submit", "[" + String.join(",", bills) + "]").errors;
    }

    @Test
    void integrityRejectsDiscardedFileAndBillsWithoutRows() throws Exception {
        // Three bills, each failing one integrity rule: a discarded file, a time-span bill without
        // rows and a duration bill without rows.
        Map<Integer, List<String>> errors = errors(sdBill(1, 1).replace("discard:false", "discard:true"), sdBill(2, 2), scBill(3, 3));
        assertEquals(singletonList("考勤档案ATT1已废弃，不能提交加班单。"), errors.get(0));
        assertEquals(singletonList("请填写加班时段明细。"), errors.get(1));
        assertEquals(singletonList("请填写加班时长明细。"), errors.get(2));
    }

    @Test
    void missingRowFieldsAreNamedOnImportOnly() throws Exception {
        // A row holding only a negative duration lacks its type, date and duration.
        String bill = "[" + scBill(1, 1, "{otdtime:-1}") + "]";
        List<String> messages = run("submit", bill, "importtag_of_datasource=true").errors.get(0);
        assertEquals(3, messages.size());
        assertEquals(new HashSet<>(asList("第1行：请填写加班类型。", "第1行：请填写加班日期。", "第1行：请填写加班时长。")), new HashSet<>(messages));
        // Outside import the same bill reports nothing.
        assertNull(run("submit", bill).errors.get(0));

        // The property is cleared in finally so later tests run without single style.
        System.setProperty("singlestyle", "true");
        try {
            String sdBill = "[" + sdBill(2, 2, "{sdottype:" + OperationRunner.OT_TYPE + ",otstartdate:'2026-12-01 18:00:00'}") + "]";
            assertEquals(singletonList("请填写结束时间。"), run("submit", sdBill, "importtag_of_datasource=true").errors.get(0));
        } finally {
            System.clearProperty("singlestyle");
        }
    }

    @Test
    void singleStyleRejectsMoreThanOneRow() throws Exception {
        String bill = sdBill(1, 1, sdRow("08:00:00", "09:00:00"), sdRow("18:00:00", "19:00:00"));
        // Two rows pass without the property and are rejected once single style is on.
        assertNull(errors(bill).get(0));
        System.setProperty("singlestyle", "true");
        try {
            assertEquals(singletonList("单人单类型分录数据大于1条，请联系管理员。"), errors(bill).get(0));
        } finally {
            System.clearProperty("singlestyle");
        }
    }

    @Test
    void unifiedCheckMergesMessagesPerBillAndUpdatesRows() throws Exception {
        // Bill 2's file starts 2026-12-02. Its first row, on 12-01, fails the duty date rule, and
        // its second, on 12-03 from 23:00 to 22:00, fails the date range rule.
        String late = sdBill(2, 2, sdRow("18:00:00", "20:00:00"), sdRow("23:00:00", "22:00:00").replace("12-01", "12-03"))
            .replace("2026-01-01", "2026-12-02");
        OperationHost.Result result = run("submit", "[" + sdBill(1, 1, sdRow("18:00:59", "20:30:00")) + "," + late + "]");
        // Both failures arrive in one list for the one bill.
        assertEquals(asList("分录1行：加班归属日期早于考勤核算周期。", "分录2行：开始时间须早于结束时间。"), result.errors.get(1));
        DynamicObject row = result.bills.get(0).getDynamicObjectCollection("sdentry").get(0);
        // 18:00:59 to 20:30:00, truncated to minutes, gives 9000 s, and the duty date is filled
        // with the start's day.
        assertEquals(9000, row.getInt("intottime"));
        assertEquals("2026-12-01", String.format("%tF", row.getDate("changedutydate")));
    }

    @Test
    void dutyDateIsTheChangedDutyDateOrTheOtDate() throws Exception {
        // A changed duty date and a duration row's overtime date, both 2025-12-31, fall before the
        // file start of 2026-01-01.
        String changed = sdBill(1, 1, sdRow("18:00:00", "19:00:00").replace("'}", "',changedutydate:'2025-12-31'}"));
        Map<Integer, List<String>> errors = errors(changed, scBill(2, 2, scRow(3600).replace("2026-12-05", "2025-12-31")));
        assertEquals(singletonList("分录1行：加班归属日期早于考勤核算周期。"), errors.get(0));
        assertEquals(singletonList("分录1行：加班归属日期早于考勤核算周期。"), errors.get(1));
    }

    @Test
    void spansMustBeWholeAndNotOverlapForOnePerson() throws Exception {
        // A duration row with a start but no end. Its type lacks a compensation type, yet only the
        // span message is expected.
        String halfSpan = "{scottype:" + NO_COMPENSATE_TYPE + ",otdate:'2026-12-05',otdtime:60,otstarttime:'2026-12-05 08:00:00'}";
        Map<Integer, List<String>> errors = errors(scBill(1, 1, halfSpan), sdBill(2, 2, sdRow("18:00:00", "20:00:00")),
            sdBill(3, 2, sdRow("19:00:00", "21:00:00")), sdBill(4, 4, sdRow("19:00:00", "21:00:00")));
        assertEquals(singletonList("分录1行：请同时填写加班开始时间和结束时间。"), errors.get(0));
        // Bills 2 and 3 both belong to person 2 and cover 18:00 to 20:00 and 19:00 to 21:00, so
        // both rows are reported.
        assertEquals(singletonList("分录1行：加班时段与已有加班时段重叠。"), errors.get(1));
        assertEquals(singletonList("分录1行：加班时段与已有加班时段重叠。"), errors.get(2));
        // Person 4's identical span overlaps no row of the same person.
        assertNull(errors.get(3));
    }

    @Test
    void headerFailureStopsTheRowChecks() throws Exception {
        // The row lacks a compensation type, but the header failure on the same bill is the only
        // message expected.
        String noCompensate = sdRow("18:00:00", "19:00:00").replace(OperationRunner.OT_TYPE, NO_COMPENSATE_TYPE);
        String otherPerson = sdBill(1, 1, noCompensate).replace("person:{id:1}", "person:{id:9}");
        // Replaces the whole attendance file object with null.
        String noFile = sdBill(2, 2, sdRow("18:00:00", "19:00:00")).replaceAll("attfile:\\{.*?discard:false\\}", "attfile:null");
        Map<Integer, List<String>> errors = errors(otherPerson, noFile);
        assertEquals(singletonList("考勤档案不属于申请人。"), errors.get(0));
        assertEquals(singletonList("请填写考勤档案。"), errors.get(1));
    }

    @Test
    void rowRulesStopAtTheFirstFailingRowOutsideImport() throws Exception {
        String noCompensate = sdRow("08:00:00", "09:00:00").replace(OperationRunner.OT_TYPE, NO_COMPENSATE_TYPE);
        // Bill 1 has two rows without a compensation type and one valid row; bill 2 has one
        // duration row of 90000 s, over 86400.
        String bill = "[" + sdBill(1, 1, noCompensate, noCompensate.replace("09:00", "10:00").replace("08:00", "09:00"),
            sdRow("18:00:00", "19:00:00")) + "," + scBill(2, 2, scRow(90000)) + "]";
        Map<Integer, List<String>> manual = run("submit", bill).errors;
        // Outside import, only the first failing row of bill 1 is reported.
        assertEquals(singletonList("分录1行：请选择补偿方式。"), manual.get(0));
        assertEquals(singletonList("分录1行：加班时长不能超过24小时。"), manual.get(1));
        // On import every failing row is reported, and the remaining valid row gets a message of
        // its own.
        assertEquals(asList("分录1行：请选择补偿方式。", "分录2行：请选择补偿方式。", "分录3行：因其他分录导入失败。"),
            run("submit", bill, "importtag_of_datasource=true").errors.get(0));
    }

    @Test
    void attachmentIsRequiredFromTheFormOnly() throws Exception {
        String bill = "[" + sdBill(1, 1, sdRow("18:00:00", "19:00:00").replace("needattachment:false", "needattachment:true")) + "]";
        // The type requires an attachment and the form sent none.
        assertEquals(singletonList("加班类型要求上传附件，请上传附件。"), run("submit", bill).errors.get(0));
        // A list operation, a supplied attachment or an import each let the bill through.
        assertTrue(run("submit", bill, "LIST_OP=LIST_OP_TRUE").errors.isEmpty());
        assertTrue(run("submit", bill, "wtc_bill_attachment=[{name:'a.pdf'}]").errors.isEmpty());
        assertTrue(run("submit", bill, "importtag_of_datasource=true").errors.isEmpty());
    }
}
