/*
 * Shared fixtures for the log tests. The static block registers one app, object and org with
 * Chinese and English names, plus the "audit" operation, once per class load. Helpers create users
 * with a fresh id, set the request context, build operation entries, and rewrite the user-format
 * setting. Others read results from the entity store or straight from T_LOG_APP. Recorder plays
 * both queue consumer and acker so tests can see how a message was answered.
 */
package kd.bos.log.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.PlatformData;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.DataStore;

/**
 * The platform records and checks that the tests share.
 */
final class LogTestSupport {
    /**
     * The app is known by both an id and a number. Direct-writer tests pass the id, while op()
     * passes the number.
     */
    static final String APP_ID = "app_test";
    static final String APP_NUMBER = "test_app";
    static final String OBJ = "test_bill";
    static final long ORG = 77L;

    static {
        PlatformData.save("bos_devportal_bizapp", APP_ID, "number", APP_NUMBER, "name", new LocaleString("测试应用", "Test app"));
        PlatformData.save("bos_objecttype", OBJ, "number", OBJ, "name", new LocaleString("测试单据", "Test bill"));
        PlatformData.save("bos_org", ORG, "name", new LocaleString("测试组织", "Test org"));
        EntityMetadataCache.setDataEntityOperate(OBJ, List.of(
            Map.of("key", "audit", "name", Map.of("zh_CN", "审核", "en_US", "Audit"))));
    }

    private LogTestSupport() {
    }

    /**
     * A new user with name zhCN/en, user name "u" + id, number "n" + id and phone "p" + id.
     */
    static long user(String zhCN, String en) {
        // A fresh id per call keeps tests, which filter rows by user, from seeing each other's
        // data.
        long id = ID.genLongId();
        PlatformData.save("bos_user", id, "name", new LocaleString(zhCN, en), "username", "u" + id, "number", "n" + id,
            "phone", "p" + id);
        return id;
    }

    static void context(long user, Lang lang) {
        // The context carries the user id as text, the fixed org, client type "web", two
        // comma-separated addresses, and the language.
        RequestContext.set(new RequestContext(String.valueOf(user), ORG, "web", "127.0.0.1,127.0.0.2", lang));
    }

    /**
     * An operation entry of the test app (by number) and object.
     */
    static OpLogAppInfo op(String opKey) {
        OpLogAppInfo entry = new OpLogAppInfo();
        entry.setLogType(3);
        entry.setBizAppID(APP_NUMBER);
        entry.setBizObjID(OBJ);
        entry.setOpKey(opKey);
        return entry;
    }

    /**
     * Comparing text lets a Long match a stored string. For example, 77L matches "77".
     */
    static List<DynamicObject> stored(String entity, String property, Object value) {
        return DataStore.all(entity).stream().filter(o -> String.valueOf(value).equals(o.getString(property)))
            .collect(Collectors.toList());
    }

    /**
     * All rows are deleted first, so the table ends with exactly one row, or none when format is
     * null. In the empty case UserFormatCache falls back to "name".
     */
    static void setUserFormat(String format) {
        DB.executeBatch(DBRoute.log, "DELETE FROM T_LOG_APPSETTING", List.<Object[]>of(new Object[0]));
        if (format != null) {
            DB.executeBatch(DBRoute.log, "INSERT INTO T_LOG_APPSETTING (FID, FAPPLOGRETAINDAYS, FOPUSERFORMAT) VALUES (?, ?, ?)",
                List.<Object[]>of(new Object[] {1L, 30, format}));
        }
    }

    /**
     * The T_LOG_APP rows of the user, each by column name.
     */
    static List<Map<String, String>> appRows(long user) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        // T_LOG_APP is read over plain JDBC on the tenant's "log" route, bypassing the entity
        // store. That lets the tests see column values exactly as written.
        try (Connection conn = MCDBUtil.getConnection(AccountUtils.getTenantDBInfoByRoutekey(null, "log"));
             PreparedStatement statement = conn.prepareStatement("SELECT * FROM T_LOG_APP WHERE FUSERID = ?")) {
            statement.setLong(1, user);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    Map<String, String> row = new HashMap<>();
                    // Rows are keyed by the column names the metadata reports, which the tests use
                    // in upper case. SQL NULL becomes a null value in the map.
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.put(rs.getMetaData().getColumnName(i), rs.getString(i));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * Records what the queue hands on, and how the consumer answers.
     */
    static class Recorder implements MessageConsumer, MessageAcker {
        final List<Object> messages = new ArrayList<>();
        final List<String> answers = new ArrayList<>();

        @Override
        public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
            messages.add(body);
        }

        @Override
        public void ack(String messageId) {
            answers.add("ack");
        }

        @Override
        public void deny(String messageId) {
            answers.add("deny");
        }

        @Override
        public void discard(String messageId) {
            answers.add("discard");
        }
    }
}
