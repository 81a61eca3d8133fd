package kd.bos.log.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.flink.api.java.tuple.Tuple4;

/**
 * Names of users, apps, objects and orgs from the platform's data of the account's tenant, in
 * the given language (zh_CN when that one has none). A record that does not exist throws, so the
 * caller writes its unknown text.
 */
public class NameQueryService {

    /**
     * f0 name, f1 user name, f2 number, f3 phone.
     */
    public static Tuple4<String, String, String, String> getUserName(Account account, String language, Long userId) {
        DynamicObject user = load(userId, "bos_user", "id,name,username,number,phone");
        return new Tuple4<>(getName(user, language), user.getString("username"), user.getString("number"),
            user.getString("phone"));
    }

    public static String getAppName(Account account, String language, String appId) {
        return getName(load(appId, "bos_devportal_bizapp", "id,name"), language);
    }

    public static String getObjName(Account account, String language, String objId) {
        return getName(load(objId, "bos_objecttype", "id,name"), language);
    }

    public static String getOrgName(Account account, String language, Long orgId) {
        return getName(load(orgId, "bos_org", "id,name"), language);
    }

    /**
     * Every lookup goes through here, so an unknown id throws instead of yielding null names.
     */
    private static DynamicObject load(Object id, String entity, String fields) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(id, entity, fields);
        if (obj == null) {
            // The message names both the entity and the id, e.g. "bos_user 42 does not exist".
            throw new IllegalArgumentException(entity + " " + id + " does not exist");
        }
        return obj;
    }

    private static String getName(DynamicObject obj, String language) {
        Object name = obj.get("name");
        if (name instanceof ILocaleString) {
            ILocaleString localeString = (ILocaleString) name;
            // Only en_US reads the English value, and every other language gets zh_CN. An English
            // value that is null or empty also falls back to zh_CN.
            String value = Lang.en_US.toString().equals(language) ? localeString.getLocaleValue_en() : null;
            return StringUtils.isNotEmpty(value) ? value : localeString.getLocaleValue_zh_CN();
        }
        // A name that is not multi-language comes back as text. A missing name gives null, not an
        // unknown text.
        return name == null ? null : name.toString();
    }
}
