/*
 * Stand-in for the business platform: a filter on rows, evaluated here against the rows of the
 * in-memory store. A property is a field key or a dotted path; a ref compares by its id; values
 * compare as text, with a boolean equal to true, "1" and "true" alike. Compare types: "=", "!=",
 * "in" (an array or a collection). and() joins another filter to this one.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String compareType;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String compareType, Object value) {
        this.property = property;
        this.compareType = compareType;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        return this;
    }

    public static QFilter and(QFilter filter, QFilter other) {
        return filter.and(other);
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject row) {
        String actual = normalize(row.get(property));
        boolean matches;
        switch (compareType) {
            case "=":
                matches = actual != null && actual.equals(normalize(value));
                break;
            case "!=":
                matches = actual == null || !actual.equals(normalize(value));
                break;
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                matches = values.stream().anyMatch(it -> actual != null && actual.equals(normalize(it)));
                break;
            default:
                throw new IllegalArgumentException("unsupported compare type " + compareType);
        }
        return matches && nests.stream().allMatch(nest -> nest.test(row));
    }

    public static boolean testAll(DynamicObject row, QFilter[] filters) {
        return filters == null || Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(row));
    }

    private static String normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean || "true".equals(value) || "false".equals(value)) {
            return Boolean.parseBoolean(value.toString()) ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value instanceof Date ? String.valueOf(((Date) value).getTime()) : value.toString();
    }
}
