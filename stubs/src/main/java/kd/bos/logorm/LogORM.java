// Stand-in for the platform's log ORM, into the in-memory DataStore.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public void insert(List<DynamicObject> objects) {
        objects.forEach(DataStore::put);
    }
}
