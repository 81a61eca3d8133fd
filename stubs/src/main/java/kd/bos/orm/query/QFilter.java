// Stand-in for the platform's query filter: "=" and ">=" on a property.
package kd.bos.orm.query;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean test(DynamicObject obj) {
        Object actual = obj.get(property);
        if (actual == null || value == null) {
            return false;
        }
        if ("=".equals(cp)) {
            return String.valueOf(actual).equals(String.valueOf(value));
        }
        if (">=".equals(cp)) {
            return ((Comparable) actual).compareTo(value) >= 0;
        }
        throw new IllegalArgumentException("unsupported compare: " + cp);
    }
}
