package kd.bos.log.service.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class EsPropertiesUtils {
    /**
     * The setting that holds the tenant's Elasticsearch properties as JSON, for example
     * {"url":"http://127.0.0.1:9200"}.
     */
    public static final String ES_PROPERTIES = "log.es.properties";

    /**
     * Null when Elasticsearch is not set up for the tenant.
     */
    public static JSONObject getTenantEsProperties() {
        // This is a JVM system property, so one value holds for the whole process. A blank value
        // counts as unset.
        String properties = System.getProperty(ES_PROPERTIES);
        // Text that is not a JSON object throws here instead of returning null.
        return StringUtils.isBlank(properties) ? null : JSON.parseObject(properties);
    }
}
