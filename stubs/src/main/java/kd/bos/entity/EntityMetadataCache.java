// Stand-in for the platform's metadata cache: entity types, and the operations that the host
// declares for each entity.
package kd.bos.entity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, List<Map<String, Object>>> OPERATIONS = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return new MainEntityType(name);
    }

    /**
     * The host's part: the entity's operations as maps {"key": .., "name": {language: text}}.
     */
    public static void setDataEntityOperate(String entityNumber, List<Map<String, Object>> operations) {
        OPERATIONS.put(entityNumber, operations);
    }

    public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
        return OPERATIONS.getOrDefault(entityNumber, Collections.emptyList());
    }

    public static Map<String, List<Map<String, Object>>> getDataEntityOperations(Set<String> entityNumbers) {
        Map<String, List<Map<String, Object>>> operations = new HashMap<>();
        for (String entityNumber : entityNumbers) {
            operations.put(entityNumber, getDataEntityOperate(entityNumber));
        }
        return operations;
    }
}
