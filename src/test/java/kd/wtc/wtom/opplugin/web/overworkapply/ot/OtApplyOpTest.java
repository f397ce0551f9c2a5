/*
 * Runs save and submit through OperationRunner and checks what the operation loads and fills in.
 * This covers the field keys loaded, the submitter, the overtime types, the total duration and its
 * text, and row defaults. It also checks that saving, or submitting a changed bill, keeps the
 * values as given.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot;

import static kd.wtc.wtom.opplugin.web.overworkapply.ot.OperationRunner.run;
import static kd.wtc.wtom.opplugin.web.overworkapply.ot.OperationRunner.scBill;
import static kd.wtc.wtom.opplugin.web.overworkapply.ot.OperationRunner.scRow;
import static kd.wtc.wtom.opplugin.web.overworkapply.ot.OperationRunner.sdBill;
import static kd.wtc.wtom.opplugin.web.overworkapply.ot.OperationRunner.sdRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.OperationHost;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

class OtApplyOpTest {

    @Test
    void preparePropertysLoadsHeaderAndBothEntries() throws Exception {
        // An empty batch still reports the fields the operation loads, from the header and from
        // both entries.
        Set<String> keys = run("save", "[]").fieldKeys;
        assertTrue(keys.containsAll(Arrays.asList("id", "vatimetext", "sdentry", "scentry", "otstartdate", "otdtime", "derson")));

        JSONObject schema = OperationHost.loadSchema();
        // Without scentry in the schema, the duration field loaded is intottime from the time-span
        // entry.
        schema.getJSONObject("entries").remove("scentry");
        Set<String> withoutSc = OperationHost.run(schema, "save", new JSONArray(), new OperateOption()).fieldKeys;
        assertTrue(withoutSc.contains("intottime"));
        assertFalse(withoutSc.contains("otdtime"));
    }

    @Test
    void extOpLoadsChangeDutyDate() throws Exception {
        assertTrue(run("save", "[]").fieldKeys.contains("sdentry.changedutydate"));
    }

    @Test
    void integrityRunsBeforeAllAndSharesItsFailures() throws Exception {
        // The reversed span would fail the all validator, but the bill already failed the integrity validator.
        String bill = sdBill(1, 1, sdRow("20:00:00", "18:00:00")).replace("discard:false", "discard:true");
        assertEquals(Collections.singletonList("考勤档案ATT1已废弃，不能提交加班单。"), run("submit", "[" + bill + "]").errors.get(0));
    }

    @Test
    void beforeExecuteFillsSubmitterTypesDurationAndPersons() throws Exception {
        // The current user is expected to become the submitter.
        RequestContext.get().setCurrUserId(7L);
        // A time-span bill that also carries a duration row, which is expected to be emptied.
        String bill = sdBill(1, 1, sdRow("18:00:45", "20:30:10")).replace("sdentry:", "scentry:[" + scRow(60) + "],sdentry:");
        DynamicObject result = run("submit", "[" + bill + "]").bills.get(0);
        assertEquals(7L, result.getLong("submitter"));
        assertNotNull(result.getDate("submitdate"));
        assertTrue(result.getDynamicObjectCollection("scentry").isEmpty());
        assertEquals(201L, result.getDynamicObjectCollection("overworktypes").get(0).getLong("fbasedataid_id"));
        // Truncated to minutes, the span runs 18:00 to 20:30: 9000 s, stored as 9000000 ms and
        // shown as 2 hours 30 minutes.
        assertEquals(0, new BigDecimal(9000000).compareTo((BigDecimal) result.get("vatime")));
        assertEquals("2小时30分钟", result.getString("vatimetext"));
        DynamicObject row = result.getDynamicObjectCollection("sdentry").get(0);
        // The row's person is expected to be the same object as the header's applicant.
        assertSame(result.get("personid"), row.get("dperson"));
        // The compensation type comes from OT_TYPE.
        assertEquals("1", row.getString("compentype"));
    }

    @Test
    void durationTotalsUseTheSpanOrTheGivenSeconds() throws Exception {
        // A duration row with a span, whose stored 1 second is expected to be replaced by the
        // span's length.
        String spanRow = "{scottype:" + OperationRunner.OT_TYPE
            + ",otdate:'2026-12-06',otdtime:1,otstarttime:'2026-12-06 08:00:45',otendtime:'2026-12-06 10:00:10'}";
        DynamicObject result = run("save", "[" + scBill(1, 1, scRow(3600), spanRow) + "]").bills.get(0);
        // 3600 s from the first row plus 7200 s from the truncated 08:00 to 10:00 span make 10800
        // s, shown as 3 hours 0 minutes.
        assertEquals("3小时0分钟", result.getString("vatimetext"));
        assertEquals(7200, result.getDynamicObjectCollection("scentry").get(1).getInt("otdtime"));
    }

    @Test
    void saveAndChangedBillsKeepTheirValues() throws Exception {
        // A changed bill saved with a duration row next to its time-span row.
        String changed = sdBill(1, 1, sdRow("18:00:00", "19:00:00")).replace("sdentry:", "ischange:true,scentry:[" + scRow(60) + "],sdentry:");
        DynamicObject result = run("save", "[" + changed + "]").bills.get(0);
        // Nothing is filled in, and the extra duration row remains.
        assertNull(result.get("submitter"));
        assertNull(result.get("vatime"));
        assertEquals(1, result.getDynamicObjectCollection("scentry").size());
    }
}
