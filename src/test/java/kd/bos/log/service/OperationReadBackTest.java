/*
 * Checks what getOperationLogByUserId of LogServiceImpl returns after entries are logged. It
 * expects the user's rows newest first and paged, with operation names and descriptions in the
 * request context's language. When there are no newer rows, it expects a fallback to the older
 * bos_log_operation_web entity. logOperations writes four entries through addBatchLog and returns
 * the user id. column lifts one key from every row so that orders compare as lists.
 */
package kd.bos.log.service;

import static kd.bos.log.service.LogTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.PlatformData;
import kd.bos.lang.Lang;
import kd.bos.log.api.OpLogAppInfo;

class OperationReadBackTest {

    @AfterEach
    void reset() {
        RequestContext.set(null);
    }

    /**
     * Logs, a minute apart and oldest first: audit by its metadata name, check with a resource
     * name, an opkey unknown to the metadata, and one from before the month.
     */
    private static long logOperations() {
        long user = user("张三", "Zhang San");
        context(user, Lang.zh_CN);
        // Entries sit 3, 2 and 1 minutes before now, so newest first reads unknown, check, audit.
        long now = System.currentTimeMillis();
        OpLogAppInfo audit = op("audit");
        audit.setOpTime(new Date(now - 180000));
        audit.setOpDescription("单据 {0} 已审核");
        audit.setOpDescProjId("test-log");
        audit.setOpDescResId("desc_audit");
        audit.setOpDescArgs("[\"B-1\"]");
        OpLogAppInfo check = op("check");
        check.setOpName("检查");
        check.setOpProjId("test-log");
        check.setOpResId("op_check");
        check.setOpTime(new Date(now - 120000));
        OpLogAppInfo unknown = op("unknown");
        unknown.setOpTime(new Date(now - 60000));
        OpLogAppInfo old = op("audit");
        Date monthAgo = Date.from(LocalDate.now().minusMonths(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        // One millisecond before local midnight one month ago; no test expects this entry back,
        // since a page of 10 yields three rows.
        old.setOpTime(new Date(monthAgo.getTime() - 1));
        new LogServiceImpl().addBatchLog(List.of(audit, check, unknown, old));
        return user;
    }

    private static List<Object> column(List<Map<String, Object>> rows, String key) {
        List<Object> values = new ArrayList<>();
        rows.forEach(row -> values.add(row.get(key)));
        return values;
    }

    @Test
    void recentOperationsAreReadBackNewestFirst() {
        long user = logOperations();

        List<Map<String, Object>> rows = new LogServiceImpl().getOperationLogByUserId(user, 1, 10);

        // Under zh_CN the unknown key gets an empty name, check its given name and audit its
        // metadata name.
        assertEquals(List.of("", "检查", "审核"), column(rows, "opName"));
        assertEquals("单据 B-1 已审核", rows.get(2).get("opDescription"));
        assertEquals(APP_ID, rows.get(2).get("bizAppId"));
        assertEquals(OBJ, rows.get(2).get("bizObjId"));
        assertEquals("", rows.get(2).get("bizobjname"));
        // Page size 2 cuts page 1 to two of the three rows.
        assertEquals(2, new LogServiceImpl().getOperationLogByUserId(user, 1, 2).size());
    }

    @Test
    void otherLanguagesTakeResourceMetadataOrKeyNames() {
        long user = logOperations();
        // The same stored rows read under en_US give other names, so names are resolved when read;
        // unknown falls back to its key.
        context(user, Lang.en_US);

        List<Map<String, Object>> rows = new LogServiceImpl().getOperationLogByUserId(user, 1, 10);

        assertEquals(List.of("unknown", "Check", "Audit"), column(rows, "opName"));
        assertEquals("Bill B-1 audited", rows.get(2).get("opDescription"));
    }

    @Test
    void withoutNewRowsTheOlderEntityIsRead() {
        long user = user("李四", "Li Si");
        context(user, Lang.en_US);
        // Only the older entity has a row for this user, with plain-string names that are expected
        // back unchanged even under en_US.
        PlatformData.save("bos_log_operation_web", null, "user", user, "bizapp", APP_ID, "bizobj", OBJ,
            "bizappname", "测试应用", "bizobjname", "测试单据", "opnamee", "保存", "opdescriptione", "已保存", "optime", new Date());

        List<Map<String, Object>> rows = new LogServiceImpl().getOperationLogByUserId(user, 1, 10);

        assertEquals(1, rows.size());
        assertEquals(List.of(APP_ID, "测试应用", OBJ, "测试单据", "保存", "已保存"), List.of(rows.get(0).get("bizAppId"),
            rows.get(0).get("bizappname"), rows.get(0).get("bizObjId"), rows.get(0).get("bizobjname"),
            rows.get(0).get("opName"), rows.get(0).get("opDescription")));
    }
}
