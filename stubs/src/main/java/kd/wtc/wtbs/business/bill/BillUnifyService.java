// Stand-in for the attendance base's unified bill service; the plug-in only names it for its log.
package kd.wtc.wtbs.business.bill;

public class BillUnifyService {
}
