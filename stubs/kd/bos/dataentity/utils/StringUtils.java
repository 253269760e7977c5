/*
 * Stand-in for the platform's string utilities.
 */
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

public class StringUtils {

    public static String join(char separator, Collection<?> values) {
        return values.stream().map(String::valueOf).collect(Collectors.joining(String.valueOf(separator)));
    }

    public static String join(char separator, Object[] values) {
        return join(separator, Arrays.asList(values));
    }
}
