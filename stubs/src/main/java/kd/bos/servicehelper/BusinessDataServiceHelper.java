// Stand-in for the platform's data reads, over the in-memory DataStore.
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /**
     * Null when there is no such object.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        DynamicObject obj = DataStore.get(entity, pk);
        return obj == null ? null : DataStore.select(obj, fields);
    }

    /**
     * The objects that pass every filter, ordered by "property [asc|desc]", at most top of them.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Stream<DynamicObject> objects = DataStore.all(entity).stream()
            .filter(obj -> Stream.of(filters).allMatch(filter -> filter.test(obj)));
        if (orderBy != null && !orderBy.isBlank()) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> comparator =
                Comparator.comparing(obj -> (Comparable) obj.get(order[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
            objects = objects.sorted(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        if (top >= 0) {
            objects = objects.limit(top);
        }
        List<DynamicObject> result = objects.map(obj -> DataStore.select(obj, fields)).collect(Collectors.toList());
        return result.toArray(new DynamicObject[0]);
    }
}
