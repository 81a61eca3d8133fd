/*
 * Consumes log messages from a message queue and stores them. onMessage sorts each message by
 * payload: operate-confirm logs and login logs (type 1) go straight to LogSaveService. Other
 * operation logs go to Elasticsearch when the tenant has ES settings and an active index row.
 * Otherwise each log is turned into a DynamicObject for one of two entities and saved in batches,
 * with super-admin logs handed to LogSaveService. The outcome decides whether the message is
 * acked, denied or discarded through the MessageAcker.
 */
package kd.bos.log.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ksql.util.StringUtil;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.log.service.util.EsPropertiesUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.log.OperateConfirmLog;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds no per-message state. Each message builds its own LogSaveService, and every helper works
 * on the AppLogInfo objects of that message.
 */
public class LogConsumer implements MessageConsumer {

    /**
     * Target entity for logs whose client type is "web" or "mobile".
     */
    private static String ENTITY_LOG_OPERATION = "bos_log_operation_v3";

    /**
     * Target entity for logs from any other client type. Its objects carry modify bill id, number,
     * tag and fields, but no modify content.
     */
    private static String ENTITY_LOG_OPERATION_OTHER = "bos_log_operation_other";

    private static final String PROPERTY_USER = "user";
    private static final String PROPERTY_BIZ_APP = "bizapp";
    private static final String PROPERTY_BIZ_OBJ = "bizobj";
    private static final String PROPERTY_ORG = "org";

    private static final String PROPERTY_OP_TIME = "optime";
    private static final String PROPERTY_CLIENT_TYPE = "clienttype";
    private static final String PROPERTY_CLIENT_IP = "clientip";
    private static final String PROPERTY_CLIENT_NAME = "clientnamee";
    private static final String PROPERTY_OP_NAME = "opnamee";
    private static final String PROPERTY_OP_DESCRIPTION = "opdescriptione";
    private static final String PROPERTY_OP_MODIFYBILLID = "modifybillid";
    private static final String PROPERTY_OP_MODIFYBILLNO = "modifybillno";
    private static final String PROPERTY_OP_MODIFYCONTENT = "modifycontent";
    private static final String PROPERTY_OP_MODIFYCONTENTTAG = "modifyContent_tag";
    private static final String PROPERTY_OP_MODIFYFIELDS = "modifyfields";

    private static Log logger = LogFactory.getLog(LogConsumer.class);

    /**
     * Field that receives the resolved user name in setLogCommonInfo.
     */
    private final String USERNAME_KEY = "username";

    private final String APP_KEY = "bizappname";
    private final String OBJ_KEY = "bizobjname";
    private final String ORG_KEY = "orgname";

    /**
     * Chunk size used by saveLogEntity. Lists larger than this are split and saved one chunk at a
     * time in separate transactions.
     */
    private static final int BATCH_SIZE = 1000;

    /**
     * User ids that count as super administrators. They are compared as strings against the log's
     * user id in isAdminLog.
     */
    private static List<String> ADMINID_LIST = Arrays.asList("1","2","3"); //管理员id

    /**
     * Dispatches one message. The body may be an OperateConfirmLog, a single AppLogInfo or a List
     * of AppLogInfo, and any other type is acked and dropped. Unexpected exceptions inside the try
     * block discard the message.
     */
    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        List<AppLogInfo> logInfos = new ArrayList<>();
        // This is handled before the try block below, so it does not reach that block's discard
        // handler.
        if (body instanceof OperateConfirmLog) {
            LogSaveService logSaveService = new LogSaveService();
            logSaveService.saveAuthOpLog((OperateConfirmLog) body);
            acker.ack(messageId);
            return;
        }

        if (body instanceof AppLogInfo) {
            logInfos.add((AppLogInfo) body);
        } else if (body instanceof List) {
            // The list is cast without checking its elements. A non-AppLogInfo element fails
            // later, when it is read inside the try, and leads to discard.
            logInfos = (List<AppLogInfo>) body;
        } else {
            logger.debug("传入参数类型不是日志信息！");
            acker.ack(messageId);
            return;
        }
        try {
            if (CollectionUtils.isNotEmpty(logInfos)) {
                long startTime = System.currentTimeMillis();
                // The first element decides the route for the whole batch. For example, a list
                // whose first entry has log type 1 is saved entirely as login logs.
                AppLogInfo logInfo = logInfos.get(0);
                LogSaveService logSaveService = new LogSaveService();

                if (logInfo.getLogType() == 1) {
                    logSaveService.saveLoginLog(logInfos);
                    acker.ack(messageId);
                } else {

                    // Runs a log-database query for every non-login message.
                    Tuple<Boolean, String> deployEs = hasDeployedEs();

                    // 多租户部署es
                    if (StringUtils.isEmpty(logInfo.getModifyBillID()) && deployEs.item1) {
                        // The ES path needs both an ES deployment and an empty modify-bill id on
                        // the first log. Logs that carry bill change details go to the database
                        // path. A failed ES write denies the message instead of discarding it.
                        try {
                            logSaveService.saveToEs(logInfos, deployEs.item2);
                            acker.ack(messageId);
                        } catch (Exception e) {
                            logger.error("消息日志写入Elasticsearch 异常", e);
                            acker.deny(messageId);
                        }
                    } else {

                        // Logs are split into three buckets: regular web/mobile logs, super-admin
                        // logs and logs from other client types.
                        List<DynamicObject> logObjs = new ArrayList<>(logInfos.size());
                        /**超级管理员操作日志*/
                        List<AppLogInfo> adminLogInfos = new ArrayList<>(8);
                        /** 不是web/moile客户端入口的日志**/
                        List<DynamicObject> othersLogInfos = new ArrayList<>(BATCH_SIZE);
                        for (AppLogInfo appLogInfo : logInfos) {
                            // A log that fails conversion is logged and left out, and the rest of
                            // the batch is still processed.
                            try {
                                // Rewrites the client IP on the message object itself, before any
                                // other field is read.
                                shortIpAddr(appLogInfo);
                                if (isAdminLog(appLogInfo)) {
                                    adminLogInfos.add(appLogInfo);
                                } else if (isOtherLog(appLogInfo)) {
                                    //非web/moile客户端入口的日志，不存储modifycontent这个字段
                                    DynamicObject appLogObj = createOtherLogInfoDynamicObject(appLogInfo);
                                    othersLogInfos.add(appLogObj);
                                } else {
                                    DynamicObject appLogObj = createOpLogInfoDynamicObject(appLogInfo);
                                    logObjs.add(appLogObj);
                                }
                            } catch (Exception e) {
                                logger.error("createLogDynamicObject error:", e);
                            }
                        }
                        // Regular logs are saved first, then other-client logs, then admin logs.
                        // saveLogEntity may deny the message on a failed small save, and the ack
                        // below is still reached afterwards.
                        saveLogEntity(logObjs, acker, messageId);
                        saveLogEntity(othersLogInfos, acker, messageId);
                        logSaveService.saveSupperAdminLog(adminLogInfos);
                        acker.ack(messageId);
                    }
                    logger.debug("consumer log size={},costs={}", logInfos.size(), System.currentTimeMillis() - startTime);
                }
            } else {
                acker.ack(messageId);
            }
        } catch (Exception e) {
            // Any exception that escapes the branches above, including ClassCastException from a
            // mixed list, drops the message.
            logger.error("not hand exception。 discard message。", e);
            acker.discard(messageId);
        }
    }

    private void shortIpAddr(AppLogInfo appLogInfo) {
        String ipAddr = appLogInfo.getClientIP();
        if(StringUtils.isNotEmpty(ipAddr)){
            appLogInfo.setClientIP(ipAddr.split(",")[0]);
        }
    }

    /**
     * Saves the objects in one of two ways. Up to BATCH_SIZE objects are saved together in a
     * required transaction. Above that, they are saved in chunks, e.g. 2500 objects become chunks
     * of 1000, 1000 and 500, each saved through batchInsertWithDowngrade. An empty list does
     * nothing.
     */
    private void saveLogEntity(List<DynamicObject> logObjs, MessageAcker acker, String messageId) {
        if (!logObjs.isEmpty()) {
            if (logObjs.size() > BATCH_SIZE) {
                List<DynamicObject> dataBuffer = new ArrayList<>(BATCH_SIZE);
                for (DynamicObject temp : logObjs) {
                    dataBuffer.add(temp);
                    // Flushes a full chunk and reuses the buffer for the next one.
                    if (dataBuffer.size() >= BATCH_SIZE) {
                        batchInsertWithDowngrade(dataBuffer.toArray(new DynamicObject[0]));
                        dataBuffer.clear();
                    }
                }
                // Saves the final partial chunk, if there is one.
                if (!dataBuffer.isEmpty()) {
                    batchInsertWithDowngrade(dataBuffer.toArray(new DynamicObject[0]));
                    dataBuffer.clear();
                }
            } else {
                DynamicObject[] dataEntities = logObjs.toArray(new DynamicObject[0]);
                // beginRequired joins any surrounding transaction or starts one. A failed save
                // marks it for rollback and denies the message, so no object of this batch is
                // kept.
                try (TXHandle h = TX.beginRequired()) {
                    try {
                        SaveServiceHelper.save(dataEntities);
                    } catch (Exception e) {
                        logger.debug("deny op log:", e);
                        h.markRollback();
                        acker.deny(messageId);
                    }
                }
            }
        }
    }

    /**
     * Builds a row for the other-client entity. The operation name comes from
     * LogSaveService.getOpName. For OpLogAppInfo, the description is first resolved to display
     * text in zh_CN from its resource ids and arguments.
     */
    private DynamicObject createOtherLogInfoDynamicObject(AppLogInfo appLogInfo) {
        DynamicObject appLogObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_LOG_OPERATION_OTHER);
        setLogCommonInfo(appLogObj, appLogInfo);
        appLogObj.set(PROPERTY_OP_MODIFYBILLID, appLogInfo.getModifyBillID());
        appLogObj.set(PROPERTY_OP_MODIFYBILLNO, appLogInfo.getModifyBillNo());
        appLogObj.set(PROPERTY_OP_MODIFYCONTENTTAG, appLogInfo.getModifyContentTag());
        appLogObj.set(PROPERTY_OP_MODIFYFIELDS, appLogInfo.getModifyFields());
        appLogObj.set(PROPERTY_CLIENT_NAME, appLogInfo.getClientName());
        String opName = LogSaveService.getOpName(appLogInfo);
        appLogObj.set(PROPERTY_OP_NAME, opName);
        appLogObj.set(PROPERTY_CLIENT_IP, appLogInfo.getClientIP());
        if (appLogInfo instanceof OpLogAppInfo) {
            OpLogAppInfo logAppInfo = (OpLogAppInfo) appLogInfo;
            String opDesc = logAppInfo.getOpDescription();
            opDesc = LogSaveService.getOpDisplayDesc(Lang.zh_CN, opDesc, logAppInfo.getOpDescProjId(), logAppInfo.getOpDescResId(),
                    logAppInfo.getOpDescArgs());
            // Writes the resolved text back into the message object, so the getOpDescription call
            // below reads the resolved text rather than the raw one.
            logAppInfo.setOpDescription(opDesc);
        }
        if (StringUtils.isNotEmpty(appLogInfo.getOpDescription())) {
            // The description is cut to its first 255 characters, and an empty one leaves the
            // field unset.
            appLogObj.set(PROPERTY_OP_DESCRIPTION, appLogInfo.getOpDescription().length() > 255 ? appLogInfo.getOpDescription().substring(0, 255) : appLogInfo.getOpDescription());
        }
        return appLogObj;
    }

    /**
     * Builds a row for the main operation entity. Free-text fields are cut to fixed widths: opname
     * to 90 characters, clientip to 50 and opdesc to 255. OpLogAppInfo additionally supplies
     * keyword, op key, resource ids and description arguments.
     */
    private DynamicObject createOpLogInfoDynamicObject(AppLogInfo appLogInfo) {
        DynamicObject appLogObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_LOG_OPERATION);
        setLogCommonInfo(appLogObj, appLogInfo);

        appLogObj.set("status", appLogInfo.getStatus());
        String opName = appLogInfo.getOpName();
        if (StringUtils.isNotEmpty(opName)) {
            opName = opName.length() > 90 ? opName.substring(0, 90) : opName;
            appLogObj.set("opname", opName);
        }
        if (StringUtils.isNotEmpty(appLogInfo.getClientIP())) {
            appLogObj.set("clientip", appLogInfo.getClientIP().length() > 50 ? appLogInfo.getClientIP().substring(0, 50) : appLogInfo.getClientIP());
        }
        if (StringUtils.isNotEmpty(appLogInfo.getOpDescription())) {
            appLogObj.set("opdesc", appLogInfo.getOpDescription().length() > 255 ? appLogInfo.getOpDescription().substring(0, 255) : appLogInfo.getOpDescription());
        }
        if (appLogInfo instanceof OpLogAppInfo) {
            OpLogAppInfo opLogAppInfo = (OpLogAppInfo) appLogInfo;
            appLogObj.set("keyword", opLogAppInfo.getModifyBillNo());
            appLogObj.set("opkey", opLogAppInfo.getOpKey());
            appLogObj.set("opproj", opLogAppInfo.getOpProjId());
            appLogObj.set("opres", opLogAppInfo.getOpResId());
            appLogObj.set("opdescproj", opLogAppInfo.getOpDescProjId());
            appLogObj.set("opdescres", opLogAppInfo.getOpDescResId());
            String opDescArgs = opLogAppInfo.getOpDescArgs();
            try {
                //操作描述参数如果超过255则从末尾开始截断
                if (StringUtils.isNotEmpty(opDescArgs) && opDescArgs.length() > 255) {
                    String[] array = SerializationUtils.fromJsonString(opDescArgs, String[].class);
                    // Number of characters to remove. For example, a 300-character string gives
                    // 46. A last element of 60 characters keeps 14 and the loop stops. A last
                    // element of 30 characters is blanked, leaving 16 to take from the element
                    // before it.
                    int needSubLen = (opDescArgs.length() - 254);
                    for (int i = array.length - 1; i >= 0; i--) {
                        String str = array[i];
                        if (needSubLen > 0) {
                            // An element exactly as long as the remaining count goes to the else
                            // branch. It is blanked, the count drops to 0, and the next pass
                            // breaks.
                            if (str.length() > needSubLen) {
                                str = str.substring(0, str.length() - needSubLen);
                                array[i] = str;
                                break;
                            } else {
                                array[i] = "";
                                needSubLen -= str.length();
                            }
                        } else {
                            break;
                        }
                    }
                    // Re-serializing adds quotes and separators again, so the result length comes
                    // from the JSON encoding, not from the trimmed character count alone.
                    opDescArgs = SerializationUtils.toJsonString(array);// 重新序列化
                }
            } catch (Exception e) {
                logger.error("log args hand exception:", e);
                // Arguments that cannot be parsed as a string array are stored as an empty string.
                opDescArgs = "";
            }
            appLogObj.set("opdescargs", opDescArgs);
            // Replaces the opname set above with the name resolved by LogSaveService.
            opName = LogSaveService.getOpName(appLogInfo);
            appLogObj.set("opname", opName);
        }
        return appLogObj;
    }

    /**
     * Fills the fields shared by both entities. User, user name, app, object, object name and org
     * are set inside one try, so a failure there logs the error and leaves the later fields in
     * that block unset. Op time and client type are set after the try either way.
     */
    private void setLogCommonInfo(DynamicObject appLogObj, AppLogInfo appLogInfo) {
        try {
            appLogObj.set(PROPERTY_USER, appLogInfo.getUserID());
            // A user id of 0 gets no user name. If the id is null, unboxing throws and the catch
            // below takes over.
            if (0 != appLogInfo.getUserID()) {
                // Defaults to a localized anonymous-user label when the user is not found in the
                // cache.
                MultiLangEnumBridge bridge = new MultiLangEnumBridge("匿名用户", "LogOperactionListPluginV3_0", "bos-log-formplugin");
                String userName = bridge.getDescription();
                DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getUserID(), "bos_user", "name");
                if (null != user) {
                    userName = getLocaleValue_zh_CN(user, "name", userName);
                }
                appLogObj.set(USERNAME_KEY, userName);
            }
            String bizAppID = appLogInfo.getBizAppID();
            if (!StringUtil.isEmpty(bizAppID)) {
                try {
                    // The incoming value may be an app number. It is replaced by the app id when
                    // the lookup returns one, and any lookup failure keeps the original value.
                    String appIdByAppNumber = BizAppServiceHelp.getAppIdByAppNumber(bizAppID);
                    if (!StringUtil.isEmpty(appIdByAppNumber)) {
                        bizAppID = appIdByAppNumber;
                    }
                } catch (Exception e) {
                }
            }
            appLogObj.set(PROPERTY_BIZ_APP, bizAppID);
            appLogObj.set(PROPERTY_BIZ_OBJ, appLogInfo.getBizObjID());
            // Localized placeholder name used when the object id is empty or unknown.
            String bizObjName = new MultiLangEnumBridge("空对象", "LogConsumer_7", "bos-mservice-log").getDescription();
            if (StringUtils.isNotEmpty(appLogInfo.getBizObjID())) {
                DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getBizObjID(), "bos_objecttype", "id,name");
                if (null != obj) {
                    bizObjName = getLocaleValue_zh_CN(obj, "name", bizObjName);
                }
            }
            appLogObj.set(OBJ_KEY, bizObjName);
            appLogObj.set(PROPERTY_ORG, appLogInfo.getOrgID());
        } catch (Exception e) {
            logger.error(e);
        }
        appLogObj.set(PROPERTY_OP_TIME, appLogInfo.getOpTime());
        appLogObj.set(PROPERTY_CLIENT_TYPE, appLogInfo.getClientType());
    }

    /**
     * Reads a multilingual field: the zh_CN value first, then English, then the given default. The
     * default is also used when the value is not an ILocaleString or both languages are empty.
     */
    private String getLocaleValue_zh_CN(DynamicObject obj, String key, String defaultValue) {
        if (obj == null)
            return defaultValue;
        Object objVal = obj.get(key);
        if (objVal instanceof ILocaleString) {
            ILocaleString localeString = (ILocaleString) objVal;
            String returnVal = localeString.getLocaleValue_zh_CN();
            if (StringUtils.isEmpty(returnVal))
                returnVal = localeString.getLocaleValue_en();
            if (StringUtils.isNotEmpty(returnVal)) {
                return returnVal;
            }
        }
        return defaultValue;
    }

    /**
     * 用requireNew,批量异常，再降级到单条插入。
     */
    private void batchInsertWithDowngrade(DynamicObject[] data) {
        // Each chunk runs in its own new transaction, so one failed chunk does not roll back the
        // others. It falls back to saving one record at a time only when the cause's text mentions
        // java.sql.SQLException. Any other failure drops the whole chunk after a debug log.
        try {
            try (TXHandle h = TX.requiresNew()) {
                SaveServiceHelper.save(data);
            }
        } catch (Exception e) {
            logger.debug("save oplog error:", e);
            if (e.getCause() != null && e.getCause().toString().contains("java.sql.SQLException")) {
                for (DynamicObject record : data) {
                    try {
                        insertOne(record);
                    }catch (Exception ex){
                    }
                }
            }
        }
    }

    /**
     * Saves a single record in its own new transaction. A failure is logged at debug level and
     * only that record is lost.
     */
    private void insertOne(DynamicObject record) {
        try {
            try (TXHandle h = TX.requiresNew()) {
                SaveServiceHelper.save(new DynamicObject[]{record});
            }
        } catch (Exception ignore) {
            logger.debug("discare op log:", ignore);
        }
    }

    /**
     * Reports whether logs should go to Elasticsearch. It first needs non-empty tenant ES
     * properties, then reads the newest t_log_index row with fstatus '1'. The string read from
     * that row is passed to saveToEs. Missing properties, no rows or a query error all return
     * false, which sends logs to the database.
     */
    private Tuple<Boolean, String> hasDeployedEs() {
        JSONObject properties = EsPropertiesUtils.getTenantEsProperties();

        if (properties != null && properties.size() > 0) {
            StringBuilder sql = new StringBuilder();
            sql.append("select top 1,0 fid,fname");
            sql.append(" from t_log_index where fstatus='1' order by fcreatetime desc");
            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.log, sql.toString())) {
                if (!dataSet.isEmpty()) {
                    return new Tuple<>(true, dataSet.next().getString(1));
                }
            } catch (Exception e) {
                logger.error("查询索引元数据信息失败", e);
                return new Tuple<>(false, null);
            }
        }

        return new Tuple<>(false, null);
    }

    /**
     * A log with a modify-bill id is never treated as an admin log. Otherwise the user id's string
     * form must be in ADMINID_LIST, e.g. user 2 gives "2", which is listed. A null user id returns
     * false.
     */
    private static Boolean isAdminLog(AppLogInfo appLogInfo) {
        Boolean flag = false;
        if (StringUtils.isNotEmpty(appLogInfo.getModifyBillID())) {
            return flag;
        }
        if (null != appLogInfo.getUserID() && ADMINID_LIST.contains(appLogInfo.getUserID().toString())) {
            flag = true;
        }
        return flag;
    }

    /**
     * Exact, case-sensitive match. A null, empty or "Web" client type counts as another client.
     */
    private static Boolean isOtherLog(AppLogInfo appLogInfo) {
        if (!"web".equals(appLogInfo.getClientType()) &&
                !"mobile".equals(appLogInfo.getClientType())) {
            return true;
        }
        return false;
    }

}
