// Stand-in for the platform's save service, into the in-memory DataStore.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {

    public static void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            DataStore.put(obj);
        }
    }
}
