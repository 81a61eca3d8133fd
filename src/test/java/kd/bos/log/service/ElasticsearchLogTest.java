/*
 * Tests that operation logs go to Elasticsearch only when three conditions hold: the property is
 * set, an active index row exists in T_LOG_INDEX, and the entry has no bill id. Otherwise they go
 * to the bos_log_operation_v3 store. The first test checks every field of the indexed document.
 * The last drives LogConsumer with a failing server path and a closed port, and expects a deny for
 * each. One server, started once for the class, collects bulk documents per index.
 */
package kd.bos.log.service;

import static kd.bos.log.service.LogTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.ElasticsearchStandIn;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.log.service.util.EsPropertiesUtils;

class ElasticsearchLogTest {
    /**
     * This is shared by all tests in the class, so each test uses its own index names to keep
     * results apart.
     */
    private static ElasticsearchStandIn server;

    @BeforeAll
    static void start() throws Exception {
        server = new ElasticsearchStandIn(0);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Clearing the property and the index table here keeps a test that expects the database path
     * from seeing an earlier test's Elasticsearch setup.
     */
    @AfterEach
    void reset() {
        System.clearProperty(EsPropertiesUtils.ES_PROPERTIES);
        DB.executeBatch(DBRoute.log, "DELETE FROM T_LOG_INDEX", List.<Object[]>of(new Object[0]));
        RequestContext.set(null);
    }

    /**
     * This writes the same {"url": ...} JSON that EsPropertiesUtils parses from the system
     * property.
     */
    private static void pointAt(String url) {
        System.setProperty(EsPropertiesUtils.ES_PROPERTIES, new JSONObject().fluentPut("url", url).toJSONString());
    }

    /**
     * In these tests, status "1" marks an index as usable and "0" as switched off.
     */
    private static void index(long id, String name, String status, long time) {
        DB.executeBatch(DBRoute.log, "INSERT INTO T_LOG_INDEX (FID, FNAME, FSTATUS, FCREATETIME) VALUES (?, ?, ?, ?)",
            List.<Object[]>of(new Object[] {id, name, status, new Timestamp(time)}));
    }

    @Test
    void operationLogsGoToTheNewestActiveIndex() {
        long user = user("张三", "Zhang San");
        context(user, Lang.zh_CN);
        pointAt(server.url());
        long now = System.currentTimeMillis();
        // log_off is the newest but has status "0", so the entry is expected in log_new, the
        // newest row with status "1".
        index(1, "log_old", "1", now - 60000);
        index(2, "log_new", "1", now);
        index(3, "log_off", "0", now + 60000);
        // op() sets the app by number, so "测试应用" in the document shows the number was resolved to
        // the app's name.
        OpLogAppInfo entry = op("audit");
        entry.setBizAppID(APP_ID);
        entry.setKeyWord("B-1");
        entry.setStatus("1");
        entry.setOpTime(new Date(now));
        entry.setOpDescription("单据 {0} 已审核");
        entry.setOpDescProjId("test-log");
        entry.setOpDescResId("desc_audit");
        entry.setOpDescArgs("[\"B-1\"]");

        new LogServiceImpl().addBatchLog(List.of(entry));

        assertEquals(1, server.documents("log_new").size());
        JSONObject doc = server.documents("log_new").values().iterator().next();
        assertNotNull(doc.getString("id"));
        assertEquals(user, doc.getLongValue("userId"));
        assertEquals("张三", doc.getString("userName"));
        assertEquals("u" + user, doc.getString("account"));
        assertEquals("n" + user, doc.getString("number"));
        assertEquals("测试应用", doc.getString("bizAppName"));
        assertEquals("测试单据", doc.getString("bizObjName"));
        assertEquals("测试组织", doc.getString("orgName"));
        // opTime is expected as epoch milliseconds equal to the entry's Date.
        assertEquals(now, doc.getLongValue("opTime"));
        assertEquals("web", doc.getString("clientType"));
        // The operation document keeps the context's full address list. The login store in
        // LoginLogTest keeps only the first address.
        assertEquals("127.0.0.1,127.0.0.2", doc.getString("clientIp"));
        assertEquals("1", doc.getString("status"));
        assertEquals("审核", doc.getString("opName"));
        assertEquals("audit", doc.getString("opKey"));
        assertEquals("B-1", doc.getString("keyword"));
        assertEquals("单据 B-1 已审核", doc.getString("opDescription"));
        assertTrue(server.documents("log_old").isEmpty());
        assertTrue(server.documents("log_off").isEmpty());
    }

    @Test
    void withoutSettingsIndexOrWithABillTheDatabaseIsUsed() {
        long user = user("李四", "Li Si");
        context(user, Lang.zh_CN);
        LogServiceImpl service = new LogServiceImpl();
        // There are three saves: first with no property, then with only a switched-off index, then
        // with an active index but a bill id. All three are expected in the database and none in
        // log_bill.
        service.addBatchLog(List.of(op("audit")));
        pointAt(server.url());
        index(4, "log_off", "0", System.currentTimeMillis());
        service.addBatchLog(List.of(op("audit")));
        index(5, "log_bill", "1", System.currentTimeMillis());
        OpLogAppInfo bill = op("audit");
        bill.setModifyBillID("bill-1");
        service.addBatchLog(List.of(bill));

        assertEquals(3, stored("bos_log_operation_v3", "user", user).size());
        assertTrue(server.documents("log_bill").isEmpty());
    }

    @Test
    void aFailedBulkRequestDeniesTheMessage() throws Exception {
        long user = user("王五", "Wang Wu");
        index(6, "log_fail", "1", System.currentTimeMillis());
        List<String> answers = new ArrayList<>();
        // There are two ways to fail. One is a path under the server that the bulk request is sent
        // to, and the other is a port with nothing listening.
        for (String url : new String[] {server.url() + "/missing", "http://127.0.0.1:" + closedPort()}) {
            pointAt(url);
            OpLogAppInfo entry = op("audit");
            entry.setUserID(user);
            entry.setOpTime(new Date());
            Recorder acker = new Recorder();
            // A deny, not an ack or discard, leaves the message for redelivery. Nothing is
            // expected in the database store either.
            new LogConsumer().onMessage(new ArrayList<AppLogInfo>(List.of(entry)), "m", false, acker);
            answers.addAll(acker.answers);
        }
        assertEquals(List.of("deny", "deny"), answers);
        assertTrue(stored("bos_log_operation_v3", "user", user).isEmpty());
    }

    /**
     * Port 0 asks for a free loopback port, and try-with-resources closes the socket again. The
     * returned port then normally has no listener.
     */
    private static int closedPort() throws Exception {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
