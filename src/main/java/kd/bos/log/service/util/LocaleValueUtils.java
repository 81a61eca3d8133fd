package kd.bos.log.service.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

import org.apache.commons.lang3.StringUtils;

public class LocaleValueUtils {

    /**
     * A multi-language value in the current language, zh_CN when that one is empty. Other values
     * as text, null as null.
     */
    public static String getName(DynamicObject obj, String property) {
        Object value = obj.get(property);
        if (value instanceof ILocaleString) {
            ILocaleString localeString = (ILocaleString) value;
            // The language is the current one, not a parameter as in NameQueryService. An empty
            // value falls back to zh_CN.
            String localeValue = localeString.getLocaleValue();
            return StringUtils.isNotEmpty(localeValue) ? localeValue : localeString.getLocaleValue_zh_CN();
        }
        return value == null ? null : value.toString();
    }
}
