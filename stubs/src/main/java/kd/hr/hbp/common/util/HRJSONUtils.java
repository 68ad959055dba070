/* Stand-in for the HR platform's JSON helper, handing on to fastjson. */
package kd.hr.hbp.common.util;

import com.alibaba.fastjson.JSON;

public class HRJSONUtils {
    private HRJSONUtils() {
    }

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
