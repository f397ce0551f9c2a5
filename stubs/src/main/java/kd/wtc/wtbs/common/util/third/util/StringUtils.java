// Stand-in for the attendance base's string helper; commons-lang3 does the work.
package kd.wtc.wtbs.common.util.third.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
