/*
 * Writes batches of application log entries to one of several stores. saveAuditLog and the
 * three-argument saveLoginLog both insert into T_LOG_APP using the column order fixed by COLUMN.
 * The first goes through the platform log route and the second through its own JDBC connection to
 * a tenant's log database. saveToEs turns each entry into a map and indexes it in Elasticsearch.
 * The remaining save methods build DynamicObjects and hand them to LogORM or SaveServiceHelper.
 * Each path resolves display names for user, app, business object and organization, and writes
 * localized placeholder text when an ID is empty, special, or the lookup fails.
 */
package kd.bos.log.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.ksql.util.StringUtil;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.log.model.AdminLogConstant;
import kd.bos.log.service.elasticsearch.ElasticsearchService;
import kd.bos.log.service.util.CommonUtils;
import kd.bos.log.service.util.EsPropertiesUtils;
import kd.bos.log.service.util.LocaleValueUtils;
import kd.bos.log.service.util.UserFormatCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.log.LogInAppInfo;
import kd.bos.login.utils.log.OperateConfirmLog;
import kd.bos.logorm.LogORM;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

import org.apache.flink.api.java.tuple.Tuple4;

public class LogSaveService {

    /**
     * Column order is the contract for every T_LOG_APP write. COLUMN[i] receives record[i] in
     * saveAuditLog and parameter i+1 in batchRawInsert, so inserting, removing or reordering a
     * name here means updating both methods. The 20 entries also fix the number of placeholders
     * that calcWriteRecordSql generates.
     */
    private static final String[] COLUMN =
        new String[] {"FID", "FUSERID", "FBIZAPPID", "FORGID", "FBIZOBJID", "FCLIENTIP", "FCLIENTTYPE", "FOPTIME",
            "FOPNAMEE", "FOPDESCRIPTIONE", "FCLIENTNAMEE", "FUSERNAME", "FBIZAPPNAME", "FBIZOBJNAME", "FORGNAME",
            "FMODIFYBILLID", "FMODIFYCONTENT", "FMODIFYCONTENT_TAG", "FMODIFYFIELDS", "FMODIFYBILLNO"};

    private static final String TABLE_NAME = "T_LOG_APP";
    // 批量写入数据库的大小
    private static final int BATCH_SIZE = 1000;
    /**
     * Shared by the static helpers getOpDisplayDesc and getOpName as well as the instance methods,
     * which is why it is static.
     */
    private static Log logger = LogFactory.getLog(LogSaveService.class);
    /**
     * This field and the five after it are field names inside each document built by saveToEs, so
     * renaming one changes the indexed field name.
     */
    private final String USERNAME_KEY = "userName";
    private final String ACCOUNT_KEY = "account";
    private final String NUMBER_KEY = "number";
    private final String APP_KEY = "bizAppName";
    private final String OBJ_KEY = "bizObjName";
    private final String ORG_KEY = "orgName";
    /**
     * Passed as the resource project argument to the ResManager.loadKDString placeholder lookups,
     * together with keys such as LogSaveService_0. The text and key pairs must exist under this
     * project for localization to resolve.
     */
    private final String TYPE_KEY = "bos-mservice-log";
    private static final String COLUMN_KEY = "id,name";

    /**
     * Builds one Object[] per entry in COLUMN order and flushes through batchInsert each time the
     * buffer reaches BATCH_SIZE, then flushes the remainder. For example, 2500 entries are written
     * as batches of 1000, 1000 and 500, and an empty list writes nothing. All primary keys are
     * generated up front for the whole list, so ids[i] always belongs to logInfos.get(i). Each
     * name lookup failure is swallowed, leaving that column null instead of dropping the entry.
     */
    public void saveAuditLog(List<AppLogInfo> logInfos) {
        // 计算日志写入数据库的预编译sql语句
        String insertSql = this.calcWriteRecordSql(COLUMN, TABLE_NAME);
        // batch size
        List<Object[]> writeBuffer = new ArrayList<Object[]>(logInfos.size());
        // 获取ids
        String[] ids = ID.genStringIds(logInfos.size());
        // Columns 0 to 10 are copied straight from the entry. Any of them may be null; only the
        // description gets length handling.
        for (int i = 0; i < logInfos.size(); i++) {
            AppLogInfo appLogInfo = logInfos.get(i);
            Object[] record = new Object[COLUMN.length];
            // 设定主键id
            record[0] = ids[i];
            record[1] = appLogInfo.getUserID();
            record[2] = appLogInfo.getBizAppID();
            record[3] = appLogInfo.getOrgID();
            record[4] = appLogInfo.getBizObjID();
            record[5] = appLogInfo.getClientIP();
            record[6] = appLogInfo.getClientType();
            record[7] = appLogInfo.getOpTime();
            record[8] = appLogInfo.getOpName();
            // A description over 255 characters keeps its first 255. An empty or null description
            // leaves record[9] null.
            if (StringUtils.isNotEmpty(appLogInfo.getOpDescription())) {
                // 操作描述字段截取
                record[9] = appLogInfo.getOpDescription().length() > 255 ? appLogInfo.getOpDescription().substring(0,
                    255) : appLogInfo.getOpDescription();
            }
            record[10] = appLogInfo.getClientName();
            // Each name lookup sits in its own try block, so a failure in one still lets the app,
            // object and org names be filled. A null user ID fails the unboxing in the check and
            // simply leaves FUSERNAME null.
            try {
                // 从缓存中获取各项数据
                if (0 != appLogInfo.getUserID().longValue()) {
                    // Only id and name are loaded from the cache, which is all the name column
                    // needs.
                    DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getUserID(),
                        "bos_user", "id,name");
                    if (null != user) {
                        record[11] = user.getLocaleString("name").getLocaleValue();
                    }
                }
            } catch (Exception ignore) {
            }
            try {
                // Non-empty app IDs are looked up in bos_devportal_bizapp; a miss or an exception
                // leaves FBIZAPPNAME null.
                if (StringUtils.isNotEmpty(appLogInfo.getBizAppID())) {
                    DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getBizAppID(),
                        "bos_devportal_bizapp", "id,name");
                    if (null != app) {
                        record[12] = app.getLocaleString("name").getLocaleValue();
                    }
                }
            } catch (Exception ignore) {
            }
            try {
                // Business object names come from bos_objecttype by string ID, with the same
                // null-on-miss behaviour.
                if (StringUtils.isNotEmpty(appLogInfo.getBizObjID())) {
                    DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getBizObjID(),
                        "bos_objecttype", "id,name");
                    if (null != obj) {
                        record[13] = obj.getLocaleString("name").getLocaleValue();
                    }
                }
            } catch (Exception ignore) {
            }
            try {
                // An org ID of 0 skips the lookup and leaves FORGNAME null, and a null org ID
                // lands in the catch with the same result.
                if (0 != appLogInfo.getOrgID().longValue()) {
                    DynamicObject org =
                        BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getOrgID(), "bos_org", "id,name");
                    if (null != org) {
                        record[14] = org.getLocaleString("name").getLocaleValue();
                    }
                }
            } catch (Exception ignore) {
            }

            // The modify columns get empty strings for null here, whereas batchRawInsert writes a
            // single space for the same case. The two T_LOG_APP writers therefore do not store
            // identical values for missing data.
            record[15] = appLogInfo.getModifyBillID() == null ? "" : appLogInfo.getModifyBillID();
            // Non-null modify content is passed through CommonUtils.getLogContent before storage
            // rather than stored as given.
            record[16] = appLogInfo.getModifyContent() == null ? ""
                : CommonUtils.getLogContent(appLogInfo.getModifyContent());
            record[17] = appLogInfo.getModifyContentTag() == null ? "" : appLogInfo.getModifyContentTag();
            record[18] = appLogInfo.getModifyFields() == null ? "" : appLogInfo.getModifyFields();
            record[19] = appLogInfo.getModifyBillNo() == null ? "" : appLogInfo.getModifyBillNo();
            writeBuffer.add(record);
            // The flush happens inside the loop so that at most BATCH_SIZE records are held and
            // sent per executeBatch call.
            if (writeBuffer.size() >= BATCH_SIZE) {
                // 批量写入
                this.batchInsert(writeBuffer, insertSql);
                // Clearing after the flush prevents the same records from being inserted again by
                // the next flush.
                writeBuffer.clear();
            }
        }
        // 插入剩下的
        if (!writeBuffer.isEmpty()) {
            // Writes the last partial batch; with exactly 2000 entries the buffer is already empty
            // here and this branch is skipped.
            this.batchInsert(writeBuffer, insertSql);
            writeBuffer.clear();
        }
    }

    /**
     * description: 计算sql语句
     * 
     * @return 写库的sql语句
     */
    private String calcWriteRecordSql(String[] column, String table) {
        // One "?" per column, so 20 columns yield 20 placeholders that line up with COLUMN by
        // position.
        List<String> valueHolders = new ArrayList<String>(column.length);
        for (int i = 0; i < column.length; i++) {
            valueHolders.add("?");
        }
        // The column list and placeholders are concatenated in directly, and only the table name
        // goes through the %s in the template.
        String writeSqlTemplate =
            "INSERT INTO %s (" + org.apache.commons.lang3.StringUtils.join(column, ",") + ") VALUES("
                + org.apache.commons.lang3.StringUtils.join(valueHolders, ",") + ")";
        // With COLUMN and T_LOG_APP the result has the form INSERT INTO T_LOG_APP
        // (FID,...,FMODIFYBILLNO) VALUES(?,...,?).
        return String.format(writeSqlTemplate, table);
    }

    /**
     * Runs the statement once per Object[] through DB.executeBatch on the log route. Each array
     * supplies its parameters by position, so the array length must equal the placeholder count.
     */
    private void batchInsert(List<Object[]> records, String sql) {
        // batch insert into db
        DB.executeBatch(DBRoute.log, sql, records);
    }

    /**
     * Resolves the tenant account, reads that account's log database properties and opens a
     * dedicated connection through MCDBUtil instead of using DB routes. The user-name format is
     * read once through getOpUserFormat and reused for every chunk. Any exception, including
     * failure to connect or to read the settings, is swallowed, so callers get no signal that
     * entries were lost. The connection is closed in finally regardless of outcome.
     */
    public void saveLoginLog(List<AppLogInfo> logInfos, String accountId, String tenantId) {
        Account account = AccountUtils.getCorrectAccount(accountId, tenantId);
        Properties dataBaseProperties = AccountUtils.getTenantDBInfoByRoutekey(account, "log");
        Connection conn = null;
        String insertSql = calcWriteRecordSql(COLUMN, TABLE_NAME);
        try {
            // Opened here so that every chunk written by batchRawInsert shares one connection and
            // its commit and rollback handling.
            conn = MCDBUtil.getConnection(dataBaseProperties);
            // 获取系统配置
            String userFormat = getOpUserFormat();
            // Up to BATCH_SIZE entries go in a single call. Larger lists are split, so 2300
            // entries become chunks of 1000, 1000 and 300, each committed separately, and a failed
            // chunk does not undo earlier ones.
            if (logInfos.size() <= BATCH_SIZE) {
                // 写入数据库
                batchRawInsert(logInfos, conn, insertSql, account, userFormat);
            } else {
                // The small initial capacity only affects allocation; the list grows to BATCH_SIZE
                // before each flush.
                List<AppLogInfo> buffer = new ArrayList<AppLogInfo>(10);
                for (AppLogInfo appLogInfo : logInfos) {
                    buffer.add(appLogInfo);

                    if (buffer.size() >= BATCH_SIZE) {
                        // The buffer is cleared after each call so the next chunk starts empty.
                        batchRawInsert(buffer, conn, insertSql, account, userFormat);
                        // reset
                        buffer.clear();
                    }
                }
                // 插入剩余的
                if (!buffer.isEmpty()) {
                    batchRawInsert(buffer, conn, insertSql, account, userFormat);
                    // reset
                    buffer.clear();
                }
            }
        } catch (Exception e) {
            // 忽略写入异常
        } finally {
            // The connection is owned by this method; batchRawInsert closes only its
            // PreparedStatement.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ignore) {

                }
            }
        }
    }

    /**
     * Turns off auto-commit and commits once after executeBatch, so each chunk is all-or-nothing.
     * If an exception is thrown, the error is logged and the chunk is rolled back. Parameter indexes
     * 1 to 20 must follow COLUMN order.
     */
    private void batchRawInsert(List<AppLogInfo> records, Connection conn, String writeRecordSql, Account account,
        String userFormat) {
        PreparedStatement preparedStatement = null;
        try {
            conn.setAutoCommit(false);
            // insert into log
            preparedStatement = conn.prepareStatement(writeRecordSql);
            // 获取ids
            String[] ids = ID.genStringIds(records.size());
            for (int i = 0; i < records.size(); i++) {
                AppLogInfo appLogInfo = records.get(i);
                // 设定主键id
                preparedStatement.setString(1, ids[i]);
                preparedStatement.setLong(2, appLogInfo.getUserID());
                preparedStatement.setString(3, appLogInfo.getBizAppID());
                preparedStatement.setLong(4, appLogInfo.getOrgID());
                preparedStatement.setString(5, appLogInfo.getBizObjID());
                preparedStatement.setString(6, appLogInfo.getClientIP());
                preparedStatement.setString(7, appLogInfo.getClientType());
                // opTime is converted to a SQL Timestamp from epoch milliseconds, so a null opTime
                // throws and fails the whole chunk.
                preparedStatement.setTimestamp(8, new Timestamp(appLogInfo.getOpTime().getTime()));
                preparedStatement.setString(9, appLogInfo.getOpName());
                if (StringUtils.isNotEmpty(appLogInfo.getOpDescription())) {
                    // 操作描述字段截取
                    preparedStatement.setString(10, appLogInfo.getOpDescription().length() > 255
                        ? appLogInfo.getOpDescription().substring(0, 255) : appLogInfo.getOpDescription());
                } else {
                    // An empty description is written as a single space rather than null, keeping
                    // the column non-empty.
                    preparedStatement.setString(10, " ");
                }
                // Null and empty client names both become a single space.
                preparedStatement.setString(11,
                    appLogInfo.getClientName() == null || "".equals(appLogInfo.getClientName()) ? " "
                        : appLogInfo.getClientName());
                // FUserName非空控制
                try {
                    // User ID 0 writes the unknown-user text and -1 writes the anonymous-user
                    // text. Other IDs are resolved through NameQueryService in the entry's
                    // language, and a null ID writes the empty-user text.
                    if (appLogInfo.getUserID() != null) {
                        if (appLogInfo.getUserID().longValue() == 0) {
                            preparedStatement.setString(12, ResManager.loadKDString("未知用户",
                                "LogSaveService_0", TYPE_KEY));
                        } else if (appLogInfo.getUserID().longValue() == -1) {
                            preparedStatement.setString(12, ResManager.loadKDString("匿名用户",
                                "LogSaveService_1", TYPE_KEY));
                        } else {
                            // The userFormat decides which tuple field follows f0, joined by a
                            // space: name+number uses f2, name+username uses f1, name+phone uses
                            // f3, and any other value, including null, uses f0 alone. For example,
                            // format name+username with tuple (A, B, C, D) stores "A B".
                            Tuple4<String, String, String, String> name =
                                NameQueryService.getUserName(account, appLogInfo.getLanguage(), appLogInfo.getUserID());
                            // 如果配置成为工号用户名，则设置为 姓名+工号
                            if ("name+number".equals(userFormat)) {
                                preparedStatement.setString(12, name.f0 + ' ' + name.f2);
                            } else if ("name+username".equals(userFormat)) {
                                preparedStatement.setString(12, name.f0 + ' ' + name.f1);
                            } else if ("name+phone".equals(userFormat)) {
                                preparedStatement.setString(12, name.f0 + ' ' + name.f3);
                            } else {
                                preparedStatement.setString(12, name.f0);
                            }
                        }
                    } else {
                        preparedStatement.setString(12, ResManager.loadKDString("空用户",
                            "LogSaveService_2", TYPE_KEY));
                    }
                } catch (Exception ignore) {
                    // On a lookup failure the exception is logged and parameter 12 is still bound
                    // with the unknown-user text, so the row can be added to the batch.
                    logger.error("查询登录日志用户信息发生异常：", ignore);
                    preparedStatement.setString(12, ResManager.loadKDString("未知用户",
                        "LogSaveService_0", TYPE_KEY));
                }
                try {
                    // A non-empty app ID is resolved through NameQueryService; an empty one writes
                    // the empty-app text, and a failure writes the unknown-app text.
                    if (StringUtils.isNotEmpty(appLogInfo.getBizAppID())) {
                        String name = NameQueryService.getAppName(account, appLogInfo.getLanguage(),
                            appLogInfo.getBizAppID());
                        preparedStatement.setString(13, name);
                    } else {
                        preparedStatement.setString(13, ResManager.loadKDString("空应用",
                            "LogSaveService_3", TYPE_KEY));
                    }

                } catch (Exception ignore) {
                    logger.error("查询登录日志应用信息发生异常：", ignore);
                    preparedStatement.setString(13, ResManager.loadKDString("未知应用",
                        "LogSaveService_4", TYPE_KEY));
                }
                try {
                    // The object name follows the same pattern as the app name, using the
                    // empty-object and unknown-object texts.
                    if (StringUtils.isNotEmpty(appLogInfo.getBizObjID())) {
                        String name = NameQueryService.getObjName(account, appLogInfo.getLanguage(),
                            appLogInfo.getBizObjID());
                        preparedStatement.setString(14, name);
                    } else {
                        preparedStatement.setString(14, ResManager.loadKDString("空对象",
                            "LogSaveService_5", TYPE_KEY));
                    }

                } catch (Exception ignore) {
                    logger.error("查询登录日志对象信息发生异常：", ignore);
                    preparedStatement.setString(14, ResManager.loadKDString("未知对象",
                        "LogSaveService_6", TYPE_KEY));
                }
                try {
                    // Org ID 0 and -1 map to fixed texts without a lookup, mirroring the user-ID
                    // handling. A lookup failure reuses the unknown-org text that ID 0 also
                    // produces.
                    if (appLogInfo.getOrgID() != null) {
                        // 当orgID 为0时，表示未知组织（OrgID为空）。
                        if (appLogInfo.getOrgID().longValue() == 0) {
                            preparedStatement.setString(15, ResManager.loadKDString("未知组织",
                                "LogSaveService_7", TYPE_KEY));
                        } else if (appLogInfo.getOrgID().longValue() == -1) {
                            preparedStatement.setString(15, ResManager.loadKDString("匿名组织",
                                "LogSaveService_8", TYPE_KEY));
                        } else {
                            String name = NameQueryService.getOrgName(account, appLogInfo.getLanguage(),
                                appLogInfo.getOrgID());
                            preparedStatement.setString(15, name);
                        }
                    } else {
                        preparedStatement.setString(15, ResManager.loadKDString("空组织",
                            "LogSaveService_9", TYPE_KEY));
                    }
                } catch (Exception ignore) {
                    logger.error("查询登录日志组织信息发生异常：", ignore);
                    preparedStatement.setString(15, ResManager.loadKDString("未知组织",
                        "LogSaveService_7", TYPE_KEY));
                }
                // 修改相关字段为空时写入" "
                preparedStatement.setString(16,
                    appLogInfo.getModifyBillID() == null ? " " : appLogInfo.getModifyBillID());
                // Like the other modify columns, non-null content is run through
                // CommonUtils.getLogContent before binding.
                preparedStatement.setString(17, appLogInfo.getModifyContent() == null ? " "
                    : CommonUtils.getLogContent(appLogInfo.getModifyContent()));
                preparedStatement.setString(18,
                    appLogInfo.getModifyContentTag() == null ? " " : appLogInfo.getModifyContentTag());
                preparedStatement.setString(19,
                    appLogInfo.getModifyFields() == null ? " " : appLogInfo.getModifyFields());
                preparedStatement.setString(20,
                    appLogInfo.getModifyBillNo() == null ? " " : appLogInfo.getModifyBillNo());
                // Every one of the 20 parameters is set on every path above before the row is
                // queued.
                preparedStatement.addBatch();
            }
            // The whole chunk is sent in one round trip, and nothing is persisted until the
            // following commit.
            preparedStatement.executeBatch();
            conn.commit();

        } catch (Exception ignore) {
            logger.error("登录日志写入发生异常：", ignore);
            try {
                // A rollback failure is swallowed, so the original exception logged above is the
                // only trace.
                conn.rollback();
            } catch (SQLException ignoreRollback) {

            }
        } finally {
            // Only the statement is closed here; the connection stays open for the next chunk and
            // is closed by saveLoginLog.
            if (null != preparedStatement) {
                try {
                    preparedStatement.close();
                } catch (SQLException ignore) {

                }
            }
        }
    }

    /**
     * Requires non-empty Elasticsearch properties for the tenant; otherwise it throws a
     * RuntimeException and nothing is indexed. Each entry becomes a map with a freshly generated
     * id plus raw IDs, client data, status and resolved names. All maps are sent in one batchSave
     * call to the given index, and IOException from that call propagates to the caller.
     */
    public void saveToEs(List<AppLogInfo> records, String index) throws IOException {
        // 获取es相关的配置
        JSONObject properties = EsPropertiesUtils.getTenantEsProperties();
        if (properties != null && properties.size() > 0) {
            ElasticsearchService service = ElasticsearchService.getInstance();
            // 批量写入es
            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>(records.size());
            for (AppLogInfo record : records) {
                Map<String, Object> temp = new HashMap<String, Object>(16);
                // 生成id
                temp.put("id", ID.genStringId());
                temp.put("userId", record.getUserID());
                temp.put("bizAppId", record.getBizAppID());
                temp.put("bizObjId", record.getBizObjID());
                temp.put("orgId", record.getOrgID());
                // opTime is stored as epoch milliseconds, so a null opTime throws and aborts the
                // whole call before anything is sent.
                temp.put("opTime", record.getOpTime().getTime());
                temp.put("clientType", record.getClientType());
                temp.put("clientIp", record.getClientIP());
                temp.put("status", record.getStatus());
                // getOpName may look the name up in entity metadata and also writes it back into
                // an OpLogAppInfo record.
                String opName = getOpName(record);
                temp.put("opName", opName);
                // This plain description is overwritten below for OpLogAppInfo entries with the
                // localized text from getOpDisplayDesc.
                temp.put("opDescription", record.getOpDescription());
                if (record instanceof OpLogAppInfo) {
                    OpLogAppInfo logAppInfo = (OpLogAppInfo) record;
                    temp.put("opKey", logAppInfo.getOpKey());
                    temp.put("keyword", logAppInfo.getKeyWord());
                    String opDesc = logAppInfo.getOpDescription();
                    // Descriptions are always rendered in zh_CN here, regardless of the entry's
                    // own language.
                    opDesc = getOpDisplayDesc(Lang.zh_CN, opDesc, logAppInfo.getOpDescProjId(),
                        logAppInfo.getOpDescResId(), logAppInfo.getOpDescArgs());
                    temp.put("opDescription", opDesc);
                }
                temp.put("clientName", record.getClientName());
                // 各项缺省值的设置
                try {
                    // User name, account and number are set together so each document always
                    // carries all three fields. The cases are: null ID gives the empty texts, 0
                    // gives unknown, -1 gives anonymous, a cache miss gives does-not-exist, and an
                    // exception gives unknown.
                    if (record.getUserID() != null) {
                        if (record.getUserID().longValue() == 0) {
                            temp.put(this.USERNAME_KEY, ResManager.loadKDString("未知姓名",
                                "LogSaveService_10", this.TYPE_KEY));
                            temp.put(this.ACCOUNT_KEY, ResManager.loadKDString("未知用户名", "LogSaveService_11", this.TYPE_KEY));
                            temp.put(this.NUMBER_KEY, ResManager.loadKDString("未知工号", "LogSaveService_12", this.TYPE_KEY));
                        } else if (record.getUserID().longValue() == -1) {
                            temp.put(this.USERNAME_KEY, ResManager.loadKDString("匿名姓名",
                                "LogSaveService_13", this.TYPE_KEY));
                            temp.put(this.ACCOUNT_KEY, ResManager.loadKDString("匿名用户名", "LogSaveService_14", this.TYPE_KEY));
                            temp.put(this.NUMBER_KEY, ResManager.loadKDString("匿名工号", "LogSaveService_15", this.TYPE_KEY));
                        } else {
                            // 从缓存中获取各项数据
                            DynamicObject user =
                                BusinessDataServiceHelper.loadSingleFromCache(record.getUserID(), "bos_user",
                                    "id,name,number,username");
                            // A cached user supplies a localized name through LocaleValueUtils,
                            // while username and number are stored as plain strings.
                            if (null != user) {
                                String userName = LocaleValueUtils.getName(user, "name");
                                temp.put(this.USERNAME_KEY, userName);
                                String account = user.getString("username");
                                temp.put(this.ACCOUNT_KEY, account);
                                String number = user.getString("number");
                                temp.put(this.NUMBER_KEY, number);
                            } else {
                                temp.put(this.USERNAME_KEY, ResManager.loadKDString("姓名不存在",
                                    "LogSaveService_16", this.TYPE_KEY));
                                temp.put(this.ACCOUNT_KEY, ResManager.loadKDString("用户名不存在",
                                    "LogSaveService_17", this.TYPE_KEY));
                                temp.put(this.NUMBER_KEY, ResManager.loadKDString("工号不存在",
                                    "LogSaveService_18", this.TYPE_KEY));
                            }
                        }
                    } else {
                        temp.put(this.USERNAME_KEY, ResManager.loadKDString("空姓名",
                            "LogSaveService_19", this.TYPE_KEY));
                        temp.put(this.ACCOUNT_KEY, ResManager.loadKDString("空用户名",
                            "LogSaveService_20", this.TYPE_KEY));
                        temp.put(this.NUMBER_KEY, ResManager.loadKDString("空工号",
                            "LogSaveService_21", this.TYPE_KEY));
                    }
                } catch (Exception ignore) {
                    temp.put(this.USERNAME_KEY, ResManager.loadKDString("未知姓名",
                        "LogSaveService_10", this.TYPE_KEY));
                    temp.put(this.ACCOUNT_KEY, ResManager.loadKDString("未知用户名",
                        "LogSaveService_11", this.TYPE_KEY));
                    temp.put(this.NUMBER_KEY, ResManager.loadKDString("未知工号",
                        "LogSaveService_12", this.TYPE_KEY));
                }
                try {
                    // App, object and org names below follow the same pattern. An empty ID gives
                    // the empty text, a cache miss gives the does-not-exist text, and an exception
                    // gives the unknown text.
                    if (StringUtils.isNotEmpty(record.getBizAppID())) {
                        // 从缓存中获取各项数据
                        DynamicObject app =
                            BusinessDataServiceHelper.loadSingleFromCache(record.getBizAppID(), "bos_devportal_bizapp",
                                "id,name");
                        if (null != app) {
                            String appName = LocaleValueUtils.getName(app, "name");
                            temp.put(this.APP_KEY, appName);
                        } else {
                            temp.put(this.APP_KEY, ResManager.loadKDString("应用名不存在",
                                "LogSaveService_22", this.TYPE_KEY));
                        }
                    } else {
                        temp.put(this.APP_KEY, ResManager.loadKDString("空应用",
                            "LogSaveService_3", this.TYPE_KEY));
                    }
                } catch (Exception ignore) {
                    temp.put(this.APP_KEY, ResManager.loadKDString("未知应用",
                        "LogSaveService_4", this.TYPE_KEY));
                }
                try {
                    if (StringUtils.isNotEmpty(record.getBizObjID())) {
                        // 从缓存中获取各项数据
                        DynamicObject obj =
                            BusinessDataServiceHelper.loadSingleFromCache(record.getBizObjID(), "bos_objecttype",
                                "id,name");
                        if (null != obj) {
                            String objName = LocaleValueUtils.getName(obj, "name");
                            temp.put(this.OBJ_KEY, objName);
                        } else {
                            temp.put(this.OBJ_KEY, ResManager.loadKDString("对象名不存在",
                                "LogSaveService_23", this.TYPE_KEY));
                        }
                    } else {
                        temp.put(this.OBJ_KEY, ResManager.loadKDString("空对象",
                            "LogSaveService_5", this.TYPE_KEY));
                    }
                } catch (Exception ignore) {
                    temp.put(this.OBJ_KEY, ResManager.loadKDString("未知对象",
                        "LogSaveService_6", this.TYPE_KEY));
                }
                try {
                    // Org IDs 0 and -1 get fixed texts without a cache lookup, as in
                    // batchRawInsert.
                    if (record.getOrgID() != null) {
                        // 当orgID 为0时，表示未知组织（OrgID为空）。
                        if (record.getOrgID().longValue() == 0) {
                            temp.put(this.ORG_KEY, ResManager.loadKDString("未知组织",
                                "LogSaveService_7", this.TYPE_KEY));
                        } else if (record.getOrgID().longValue() == -1) {
                            temp.put(this.ORG_KEY, ResManager.loadKDString("匿名组织",
                                "LogSaveService_8", this.TYPE_KEY));
                        } else {
                            // 从缓存中获取各项数据
                            DynamicObject org =
                                BusinessDataServiceHelper.loadSingleFromCache(record.getOrgID(), "bos_org",
                                    "id,name");
                            if (null != org) {
                                String orgName = LocaleValueUtils.getName(org, "name");
                                temp.put(this.ORG_KEY, orgName);
                            } else {
                                temp.put(this.ORG_KEY, ResManager.loadKDString("组织名不存在",
                                    "LogSaveService_24", this.TYPE_KEY));
                            }
                        }
                    } else {
                        temp.put(this.ORG_KEY, ResManager.loadKDString("空组织",
                            "LogSaveService_9", this.TYPE_KEY));
                    }
                } catch (Exception ignore) {
                    temp.put(this.ORG_KEY, ResManager.loadKDString("未知组织",
                        "LogSaveService_7", this.TYPE_KEY));
                }
                data.add(temp);
            }
            // The single batch call receives every entry, so the size of records is the size of
            // the Elasticsearch batch.
            service.batchSave(data, index);
        } else {
            throw new RuntimeException("write msg log to Elasticsearch, config is empty");
        }
    }

    /**
     * Localizes an operation description only when the project, resource ID and default text are
     * all non-blank; otherwise opDesc is returned unchanged. With non-blank args, the JSON list is
     * parsed and its elements become format arguments. An args value that parses to an empty or
     * null list leaves opDesc untouched. Without args, the resource is loaded with no arguments.
     * Any failure is logged at warn level and the unlocalized text is returned, so the caller's
     * log write is not interrupted.
     */
    public static String getOpDisplayDesc(Lang lang, String opDesc, String opDescProj, String opDescRes,
        String opDescArgs) {
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(opDescProj)
            && kd.bos.dataentity.utils.StringUtils.isNotBlank(opDescRes)
            && kd.bos.dataentity.utils.StringUtils.isNotBlank(opDesc)) {
            try {
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(opDescArgs)) {
                    @SuppressWarnings("unchecked")
                    List<String> descArgs = SerializationUtils.fromJsonString(opDescArgs, List.class);
                    if (descArgs != null && !descArgs.isEmpty()) {
                        opDesc = ResManager.loadKDString(lang, opDesc, opDescRes, opDescProj, descArgs.toArray());
                    }
                } else {
                    opDesc = ResManager.loadKDString(lang, opDesc, opDescRes, opDescProj, new Object[0]);
                }
            } catch (Exception e) {
                // catch error, should't effect main log
                logger.warn("operate detail loadKDString error:", e);
            }
        }
        return opDesc;
    }

    /**
     * Plain AppLogInfo entries return their own opName. An OpLogAppInfo with an empty opName but a
     * bizObjID and opKey is matched against the entity's operation metadata. The first entry whose
     * key string equals opKey and whose name is a Map supplies the value under
     * Lang.zh_CN.toString(), falling back to the key itself. The result is stored with setOpName,
     * so a second call on the same record returns it without another lookup. If nothing matches,
     * the empty original name is returned.
     */
    public static String getOpName(AppLogInfo logInfo) {
        if (!(logInfo instanceof OpLogAppInfo)) {
            return logInfo.getOpName();
        }
        OpLogAppInfo opLogAppInfo = (OpLogAppInfo) logInfo;
        if (StringUtils.isEmpty(opLogAppInfo.getOpName()) && StringUtils.isNotEmpty(opLogAppInfo.getBizObjID())
            && StringUtils.isNotEmpty(opLogAppInfo.getOpKey())) {
            List<Map<String, Object>> entityOperate = EntityMetadataCache.getDataEntityOperate(opLogAppInfo.getBizObjID());
            if (CollectionUtils.isNotEmpty(entityOperate)) {
                for (Map<String, Object> op : entityOperate) {
                    Object name = op.get("name");
                    Object key = op.get("key");
                    if (name instanceof Map && StringUtil.equals(opLogAppInfo.getOpKey(), String.valueOf(key))) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> localName = (Map<String, Object>) name;
                        String displayName = String.valueOf(localName.getOrDefault(Lang.zh_CN.toString(), key));
                        opLogAppInfo.setOpName(displayName);
                        return displayName;
                    }
                }
            }
        }
        return opLogAppInfo.getOpName();
    }

    /**
     * Defaults to "name" and replaces it with the value at index 2 of the first row of
     * T_LOG_APPSETTING on the log route. Query errors are logged and keep the default. A null
     * stored value is returned as null, which batchRawInsert treats like "name".
     */
    private String getOpUserFormat() {
        String userFormat = "name";
        String sql = "SELECT FID,FAPPLOGRETAINDAYS,FOPUSERFORMAT FROM T_LOG_APPSETTING";
        try {

            try (DataSet dataSet = DB.queryDataSet(getClass().getName(), DBRoute.log, sql)) {
                if (!dataSet.isEmpty()) {
                    Row row = dataSet.next();
                    userFormat = row.getString(2);
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return userFormat;
    }

    /**
     * Builds one bos_log_admin_operation object per entry and inserts them all with a single
     * LogORM.insert; an empty list inserts nothing. The admin type is fetched per user and used
     * both to pick the user-name format and to fill the user-type field. None of the lookups here
     * is wrapped in a try block, so one failing entry aborts the call before any object is
     * inserted.
     */
    public void saveSupperAdminLog(List<AppLogInfo> logInfos) {
        List<DynamicObject> logObjs = new ArrayList<DynamicObject>(8);
        DynamicObject appLogObj;
        for (AppLogInfo appLogInfo : logInfos) {
            appLogObj = BusinessDataServiceHelper.newDynamicObject("bos_log_admin_operation");
            appLogObj.set(AdminLogConstant.PROPERTY_USER_ID, appLogInfo.getUserID());
            AdminType adminType = PermissionServiceHelper.getAdminType(appLogInfo.getUserID());
            DynamicObject user =
                BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getUserID(), "bos_user",
                    "name,username");
            // The admin type's string form selects the name format in UserFormatCache, so
            // different admin types can render the same user differently.
            appLogObj.set("userName", getUserName(user, adminType.toString()));
            appLogObj.set(AdminLogConstant.PROPERTY_BIZ_APP_ID, appLogInfo.getBizAppID());
            if (StringUtils.isNotEmpty(appLogInfo.getBizAppID())) {
                // App names here come from AppMetadataCache rather than the bos_devportal_bizapp
                // cache used by the other methods.
                AppInfo appInfo = AppMetadataCache.getAppInfo(appLogInfo.getBizAppID());
                if (null != appInfo) {
                    appLogObj.set("bizAppName", appInfo.getName());
                } else {
                    appLogObj.set("bizAppName", ResManager.loadKDString("应用名不存在",
                        "LogConsumer_4", this.TYPE_KEY));
                }
            } else {
                appLogObj.set("bizAppName", ResManager.loadKDString("空应用",
                    "LogConsumer_5", this.TYPE_KEY));
            }
            appLogObj.set(AdminLogConstant.PROPERTY_BIZ_OBJ_ID, appLogInfo.getBizObjID());
            if (StringUtils.isNotEmpty(appLogInfo.getBizObjID())) {
                DynamicObject obj =
                    BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getBizObjID(), "bos_objecttype",
                        "id,name");
                if (null != obj) {
                    appLogObj.set("bizObjName", LocaleValueUtils.getName(obj, "name"));
                } else {
                    appLogObj.set("bizObjName", ResManager.loadKDString("对象名不存在",
                        "LogConsumer_6", this.TYPE_KEY));
                }
            } else {
                appLogObj.set("bizObjName", ResManager.loadKDString("空对象",
                    "LogConsumer_7", this.TYPE_KEY));
            }
            appLogObj.set(AdminLogConstant.PROPERTY_ORG_ID, appLogInfo.getOrgID());
            // The org lookup runs for any org ID, including 0 and -1; a miss stores the
            // org-name-does-not-exist text.
            DynamicObject org =
                BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getOrgID(), "bos_org", "id,name");
            if (null != org) {
                appLogObj.set("orgName", LocaleValueUtils.getName(org, "name"));
            } else {
                appLogObj.set("orgName", ResManager.loadKDString("组织名不存在",
                    "LogConsumer_8", this.TYPE_KEY));
            }
            appLogObj.set(AdminLogConstant.PROPERTY_OP_TIME, appLogInfo.getOpTime());
            appLogObj.set(AdminLogConstant.PROPERTY_CLIENT_TYPE, appLogInfo.getClientType());
            appLogObj.set(AdminLogConstant.PROPERTY_CLIENT_IP, appLogInfo.getClientIP());
            appLogObj.set(AdminLogConstant.PROPERTY_CLIENT_NAME, appLogInfo.getClientName());
            String opName = getOpName(appLogInfo);
            appLogObj.set(AdminLogConstant.PROPERTY_OP_NAME, opName);

            String opDesc = appLogInfo.getOpDescription();
            // Only OpLogAppInfo carries the resource project, ID and arguments needed for
            // localization; other entries keep their raw description.
            if (appLogInfo instanceof OpLogAppInfo) {
                OpLogAppInfo logAppInfo = (OpLogAppInfo) appLogInfo;
                opDesc =
                    getOpDisplayDesc(Lang.zh_CN, opDesc, logAppInfo.getOpDescProjId(), logAppInfo.getOpDescResId(),
                        logAppInfo.getOpDescArgs());
            }
            if (StringUtils.isNotEmpty(opDesc)) {
                // The description is truncated to 255 characters after localization, so localized
                // text longer than that is cut as well.
                appLogObj.set(AdminLogConstant.PROPERTY_OP_DESCRIPTION, opDesc.length() > 255 ? opDesc.substring(0, 255)
                    : opDesc);
            }
            appLogObj.set(AdminLogConstant.PROPERTY_OP_MODIFYBILLID, appLogInfo.getModifyBillID());
            appLogObj.set(AdminLogConstant.PROPERTY_OP_MODIFYBILLNO, appLogInfo.getModifyBillNo());
            appLogObj.set(AdminLogConstant.PROPERTY_OP_MODIFYCONTENT,
                CommonUtils.getLogContent(appLogInfo.getModifyContent()));
            appLogObj.set(AdminLogConstant.PROPERTY_OP_MODIFYFIELDS, appLogInfo.getModifyFields());
            appLogObj.set(AdminLogConstant.PROPERTY_USER_TYPE, adminType.toString());
            logObjs.add(appLogObj);
        }
        if (!logObjs.isEmpty()) {
            LogORM logORM = LogORM.create();
            logORM.insert(logObjs);
        }
    }

    /**
     * Builds one bos_login_log_new object per entry, assigns each a generated long primary key and
     * inserts them all with one LogORM.insert. opdate is the time of this call, not the entry's
     * opTime. The user name is formatted by getUserName with a null user type.
     */
    public void saveLoginLog(List<AppLogInfo> appLogInfoList) {
        String entityName = "bos_login_log_new";
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject dynamicObject;
        AppLogInfo appLogInfo;
        List<DynamicObject> objects = new ArrayList<DynamicObject>(8);
        for (int i = 0; i < appLogInfoList.size(); i++) {
            appLogInfo = appLogInfoList.get(i);
            dynamicObject = new DynamicObject(entityType);
            DynamicObject user =
                BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getUserID(), "bos_user",
                    "name,username");
            dynamicObject.set("username", getUserName(user, null));
            dynamicObject.set("userid", appLogInfo.getUserID());
            dynamicObject.set("opname", appLogInfo.getOpName());
            dynamicObject.set("opdesc", appLogInfo.getOpDescription());
            dynamicObject.set("opdate", new Date());
            dynamicObject.set("clientname", appLogInfo.getClientName());
            String clientIp = appLogInfo.getClientIP();
            if (StringUtils.isNotEmpty(clientIp)) {
                // Only the first comma-separated part of the client IP is kept, so "a,b" is stored
                // as "a".
                dynamicObject.set("clientip", clientIp.split(",")[0]);
            }
            dynamicObject.set("bizappid", appLogInfo.getBizAppID());
            // Only LogInAppInfo entries carry an extended client name; it is stored in upper case
            // in extendfield1 when non-empty.
            if (appLogInfo instanceof LogInAppInfo) {
                LogInAppInfo logInAppInfo = (LogInAppInfo) appLogInfo;
                String extendClientName = logInAppInfo.getExtendClientName();
                if (StringUtils.isNotEmpty(extendClientName)) {
                    dynamicObject.set("extendfield1", extendClientName.toUpperCase());
                }
            }
            if (StringUtils.isNotEmpty(appLogInfo.getBizAppID())) {
                // 从缓存中获取各项数据
                DynamicObject app =
                    BusinessDataServiceHelper
                        .loadSingleFromCache(appLogInfo.getBizAppID(), "bos_devportal_bizapp", "id,name");
                if (null != app) {
                    String appName = LocaleValueUtils.getName(app, "name");
                    dynamicObject.set("bizappname", appName);
                } else {
                    dynamicObject.set("bizappname", ResManager.loadKDString("应用名不存在",
                        "LogSaveService_22", this.TYPE_KEY));
                }
            } else {
                dynamicObject.set("bizappname", ResManager.loadKDString("空应用",
                    "LogSaveService_3", this.TYPE_KEY));
            }
            dynamicObject.set("orgid", appLogInfo.getOrgID());
            // As in saveSupperAdminLog, the org is looked up for any ID, and a miss stores the
            // org-name-does-not-exist text.
            DynamicObject org =
                BusinessDataServiceHelper.loadSingleFromCache(appLogInfo.getOrgID(), "bos_org", "id,name");
            if (null != org) {
                dynamicObject.set("orgname", LocaleValueUtils.getName(org, "name"));
            } else {
                dynamicObject.set("orgname", ResManager.loadKDString("组织名不存在",
                    "LogConsumer_8", this.TYPE_KEY));
            }
            // 生成主键
            dynamicObject.getDataEntityType().getPrimaryKey().setValueFast(dynamicObject, ID.genLongId());
            // The primary key was set just above so that each object reaches LogORM with its ID
            // already assigned.
            objects.add(dynamicObject);
        }
        if (!objects.isEmpty()) {
            LogORM logORM = LogORM.create();
            logORM.insert(objects);
        }
    }

    /**
     * Splits the configured format on '+' and treats each part as a property of the user, read
     * through LocaleValueUtils.getName. Values are joined with single spaces and trimmed. A null
     * value or an exception contributes only the space. For example, with format
     * name+number+username, if number throws, "A", "" and "b" produce "A  b" with two inner
     * spaces. A null user yields the user-name-does-not-exist text instead.
     */
    private String getUserName(DynamicObject user, String usertype) {
        String format = UserFormatCache.getUserFormat(usertype);
        String[] columns = format.split("\\+");
        if (null != user) {
            StringBuilder opUser = new StringBuilder();
            for (String column : columns) {
                try {
                    String value = LocaleValueUtils.getName(user, column);
                    if (value != null) {
                        opUser.append(value);
                    }
                    opUser.append(" ");
                } catch (Exception ignore) {
                    opUser.append(" ");
                }
            }
            return opUser.toString().trim();
        } else {
            return ResManager.loadKDString("用户名不存在",
                "LogConsumer_0", this.TYPE_KEY);
        }
    }

    /**
     * Records one authorization-confirmation entry in bos_authoperate_log and saves it immediately
     * through SaveServiceHelper.save as a one-element array. Field values are copied from the
     * OperateConfirmLog without any lookup or defaulting.
     */
    public void saveAuthOpLog(OperateConfirmLog confirmLog) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bos_authoperate_log");
        DynamicObject dynamicObject = new DynamicObject(mainEntityType);
        dynamicObject.set("bizobj", confirmLog.getFormNumber());
        dynamicObject.set("verifyoperate", confirmLog.getVerifyOperate());
        dynamicObject.set("verifymode", confirmLog.getVerifyMode());
        dynamicObject.set("authoperateresult", confirmLog.getOpResult());
        dynamicObject.set("operatedate", confirmLog.getOpDate());
        dynamicObject.set("operateuser", confirmLog.getOpUser());
        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
    }
}
