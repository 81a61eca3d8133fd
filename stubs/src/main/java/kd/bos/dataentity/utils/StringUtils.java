// Stand-in for the platform's string checks.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isNotBlank(String value) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(value);
    }
}
