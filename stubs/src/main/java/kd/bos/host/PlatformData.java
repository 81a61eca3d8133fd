// Stand-in for the platform's own records: the host saves the users, orgs, apps and object types
// that log entries name.
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PlatformData {

    /**
     * Saves an object of the entity with that id and the given property, value pairs.
     */
    public static DynamicObject save(String entity, Object id, Object... properties) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        for (int i = 0; i < properties.length; i += 2) {
            obj.set((String) properties[i], properties[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
