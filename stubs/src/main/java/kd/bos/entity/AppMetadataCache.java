// Stand-in for the platform's app metadata cache, read from the bos_devportal_bizapp data.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.servicehelper.DataStore;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appId) {
        DynamicObject app = DataStore.get("bos_devportal_bizapp", appId);
        if (app == null) {
            return null;
        }
        Object name = app.get("name");
        return new AppInfo(name instanceof ILocaleString ? ((ILocaleString) name).getLocaleValue() : app.getString("name"));
    }
}
