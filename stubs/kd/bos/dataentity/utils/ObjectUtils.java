/*
 * Stand-in for the platform's object utilities.
 */
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;

public class ObjectUtils {

    /**
     * True for null, an empty string, an empty collection and an empty array.
     */
    public static boolean isEmpty(Object value) {
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value != null && value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return value == null;
    }
}
