/*
 * String constants naming the properties an admin operation record is read and written by, so
 * every caller uses one spelling. The values differ in case from AppLogInfo's names; for example,
 * "clientIp" here matches the field clientIP there.
 */
package kd.bos.log.model;

/**
 * Property names of entity bos_log_admin_operation.
 */
public class AdminLogConstant {
    public static final String PROPERTY_USER_ID = "userId";
    public static final String PROPERTY_BIZ_APP_ID = "bizAppId";
    public static final String PROPERTY_BIZ_OBJ_ID = "bizObjId";
    public static final String PROPERTY_ORG_ID = "orgId";
    public static final String PROPERTY_OP_TIME = "opTime";
    public static final String PROPERTY_CLIENT_TYPE = "clientType";
    public static final String PROPERTY_CLIENT_IP = "clientIp";
    public static final String PROPERTY_CLIENT_NAME = "clientName";
    public static final String PROPERTY_OP_NAME = "opName";
    public static final String PROPERTY_OP_DESCRIPTION = "opDescription";
    public static final String PROPERTY_OP_MODIFYBILLID = "modifyBillId";
    public static final String PROPERTY_OP_MODIFYBILLNO = "modifyBillNo";
    public static final String PROPERTY_OP_MODIFYCONTENT = "modifyContent";
    public static final String PROPERTY_OP_MODIFYFIELDS = "modifyFields";
    /**
     * Among AppLogInfo's fields there is none matching this property, so its value has to come
     * from somewhere other than the entry.
     */
    public static final String PROPERTY_USER_TYPE = "userType";
}
