// Stand-in for the platform's string checks.
package kd.bos.ksql.util;

import java.util.Objects;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
