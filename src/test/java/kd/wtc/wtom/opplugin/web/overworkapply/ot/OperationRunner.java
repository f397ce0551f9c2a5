/*
 * Builds bills as lenient JSON text and runs a named operation on them through OperationHost with
 * option variables. The tests read the fieldKeys, errors and bills of the result.
 */
package kd.wtc.wtom.opplugin.web.overworkapply.ot;

import com.alibaba.fastjson.JSON;

import host.OperationHost;
import kd.bos.dataentity.OperateOption;

/**
 * Runs an operation on the stand-in host, with bills written in fastjson's lenient JSON.
 */
final class OperationRunner {
    static final String OT_TYPE = "{id:201,number:'OT1',compentype:'1',needattachment:false}";

    static OperationHost.Result run(String operationKey, String bills, String... variables) throws Exception {
        OperateOption option = new OperateOption();
        for (String variable : variables) {
            // Each variable is split as key=value at the first '=', as in "LIST_OP=LIST_OP_TRUE".
            String[] pair = variable.split("=", 2);
            option.setVariableValue(pair[0], pair[1]);
        }
        return OperationHost.run(OperationHost.loadSchema(), operationKey, JSON.parseArray(bills), option);
    }

    /**
     * A bill of the person, whose attendance file ATT{person} starts on 2026-01-01.
     */
    static String bill(int id, int person, String applyType, String entry, String... rows) {
        // Person n gets attendance file id 10+n; person 1, for example, gets file 11, numbered
        // ATT1. The file is owned by that same person and not discarded, and tests change these
        // parts of the text with replace.
        return "{id:" + id + ",otapplytype:'" + applyType + "',personid:{id:" + person + "},attfile:{id:" + (10 + person)
            + ",number:'ATT" + person + "',person:{id:" + person + "},startdate:'2026-01-01',discard:false},"
            + entry + ":[" + String.join(",", rows) + "]}";
    }

    static String sdBill(int id, int person, String... rows) {
        return bill(id, person, "1", "sdentry", rows);
    }

    static String scBill(int id, int person, String... rows) {
        return bill(id, person, "2", "scentry", rows);
    }

    /**
     * A time-span row on 2026-12-01, times as HH:mm:ss.
     */
    static String sdRow(String start, String end) {
        return "{sdottype:" + OT_TYPE + ",otstartdate:'2026-12-01 " + start + "',otenddate:'2026-12-01 " + end + "'}";
    }

    /**
     * A duration row dated 2026-12-05 with the given seconds and no start or end time.
     */
    static String scRow(int seconds) {
        return "{scottype:" + OT_TYPE + ",otdate:'2026-12-05',otdtime:" + seconds + "}";
    }
}
