/*
 * Static helpers for hashing, record-style text and small sets. The hash overloads fold ints and
 * nullable objects into a polynomial with multiplier 31, and they chain, so hash(p, a, b) equals
 * 31 * (31 * p + a) + b. describe pairs semicolon-separated field names with values by position,
 * and setOf wraps Set.of for two, three, five or six elements.
 */
package zalvadex.games;

import java.util.Objects;
import java.util.Set;

public final class Backports {
    public static int hash(int prior, int value) {
        return 31 * prior + value;
    }

    public static int hash(int prior, int first, int second) {
        return 31 * hash(prior, first) + second;
    }

    public static int hash(
            int prior, int first, Object second, Object third, Object fourth) {
        // Starts from the two-int chain, then folds in each object; Objects.hashCode gives 0 for
        // null, so null arguments are allowed.
        int value = hash(prior, first);
        value = 31 * value + Objects.hashCode(second);
        value = 31 * value + Objects.hashCode(third);
        return 31 * value + Objects.hashCode(fourth);
    }

    public static int hash(int prior, Object value) {
        return 31 * prior + Objects.hashCode(value);
    }

    public static int hash(boolean first, int second, int third, int fourth, Object fifth) {
        // Boolean.hashCode seeds the chain with 1231 for true or 1237 for false.
        int value = Boolean.hashCode(first);
        value = 31 * value + second;
        value = 31 * value + third;
        value = 31 * value + fourth;
        return 31 * value + Objects.hashCode(fifth);
    }

    public static String describe(Object[] values, Class<?> recordType, String fieldNames) {
        // An empty name string gives no fields and a result like "Point[]". Otherwise values needs
        // at least as many entries as there are names: names "x;y" with values {1, 2} give
        // "Point[x=1, y=2]".
        String[] names = fieldNames.isEmpty() ? new String[0] : fieldNames.split(";");
        StringBuilder value = new StringBuilder();
        value.append(recordType.getSimpleName()).append("[");
        for (int index = 0; index < names.length; index++) {
            value.append(names[index]).append("=").append(values[index]);
            if (index != names.length - 1) value.append(", ");
        }
        return value.append("]").toString();
    }

    public static Set setOf(Object first, Object second) {
        // Set.of throws on null or duplicate arguments, so callers must pass distinct non-null
        // values.
        return Set.of(first, second);
    }

    public static Set setOf(Object first, Object second, Object third) {
        return Set.of(first, second, third);
    }

    public static Set setOf(
            Object first, Object second, Object third, Object fourth, Object fifth) {
        return Set.of(first, second, third, fourth, fifth);
    }

    public static Set setOf(
            Object first, Object second, Object third,
            Object fourth, Object fifth, Object sixth) {
        return Set.of(first, second, third, fourth, fifth, sixth);
    }
}
