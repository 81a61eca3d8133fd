// Stand-in for the platform's permission service: a user's admin type is the "admintype" of its
// bos_user data, NONE without one.
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.DataStore;

public class PermissionServiceHelper {

    public static AdminType getAdminType(Long userId) {
        DynamicObject user = DataStore.get("bos_user", userId);
        String adminType = user == null ? null : user.getString("admintype");
        return adminType == null ? AdminType.NONE : AdminType.valueOf(adminType);
    }
}
