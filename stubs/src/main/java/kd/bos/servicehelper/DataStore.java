// Stand-in for the platform's business data: every saved object, in memory, per entity and id.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;

public class DataStore {
    private static final Map<String, Map<String, DynamicObject>> DATA = new ConcurrentHashMap<>();

    /**
     * Keeps the object, giving it an id where none is set.
     */
    public static void put(DynamicObject obj) {
        if (obj.get("id") == null) {
            obj.set("id", ID.genLongId());
        }
        DATA.computeIfAbsent(obj.getDataEntityType().getName(), k -> new ConcurrentHashMap<>())
            .put(String.valueOf(obj.get("id")), obj);
    }

    public static DynamicObject get(String entity, Object id) {
        return id == null ? null : DATA.getOrDefault(entity, Map.of()).get(String.valueOf(id));
    }

    public static List<DynamicObject> all(String entity) {
        return new ArrayList<>(DATA.getOrDefault(entity, Map.of()).values());
    }

    /**
     * A copy holding the id and the comma-separated fields; a "ref.prop" field is the property of
     * the object that the reference points to.
     */
    public static DynamicObject select(DynamicObject obj, String fields) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        copy.set("id", obj.get("id"));
        for (String field : fields.split(",")) {
            field = field.trim();
            int dot = field.indexOf('.');
            if (dot < 0) {
                copy.set(field, obj.get(field));
            } else {
                String entity = obj.getDataEntityType().getReference(field.substring(0, dot));
                DynamicObject target = entity == null ? null : get(entity, obj.get(field.substring(0, dot)));
                copy.set(field, target == null ? null : target.get(field.substring(dot + 1)));
            }
        }
        return copy;
    }
}
