/*
 * Tests LogSaveService writing audit and login entries straight into T_LOG_APP rows. They check
 * resolved names, the text used when a record is missing, description truncation, how unset fields
 * are filled, and how the settings format builds user names. Rows are read back per user id, so
 * each test creates its own user. reset clears the format setting and request context so nothing
 * carries into the next test.
 */
package kd.bos.log.service;

import static kd.bos.log.service.LogTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;

class DirectWritersTest {

    /**
     * setUserFormat(null) deletes every settings row and inserts none, which leaves the default
     * format for the next test.
     */
    @AfterEach
    void reset() {
        setUserFormat(null);
        RequestContext.set(null);
    }

    /**
     * Building entries from the shared fixed app, object and org ids means only the user and app
     * vary between cases.
     */
    private static AppLogInfo entry(long user, String app) {
        AppLogInfo entry = new AppLogInfo();
        entry.setUserID(user);
        entry.setOrgID(ORG);
        entry.setBizAppID(app);
        entry.setBizObjID(OBJ);
        entry.setOpName("op " + user);
        entry.setOpTime(new Date());
        return entry;
    }

    @Test
    void auditLogsAreWrittenToTheLogDatabase() throws Exception {
        long user = user("张三", "Zhang San");
        context(user, Lang.zh_CN);
        AppLogInfo known = entry(user, APP_ID);
        // A 300-character description is used to check the 255-character cut.
        known.setOpDescription("d".repeat(300));
        known.setModifyContent("{\"a\":1}");
        // The app id "no_app" has no record. The row is still expected, with a null app name while
        // the object name resolves, so one missing record does not blank the others.
        AppLogInfo unknownApp = entry(user, "no_app");

        new LogSaveService().saveAuditLog(List.of(known, unknownApp));

        List<Map<String, String>> rows = appRows(user);
        assertEquals(2, rows.size());
        // The SELECT has no ORDER BY, so the two rows are told apart by app id, not by position.
        Map<String, String> row = rows.get(0).get("FBIZAPPID").equals(APP_ID) ? rows.get(0) : rows.get(1);
        Map<String, String> other = row == rows.get(0) ? rows.get(1) : rows.get(0);
        assertEquals(255, row.get("FOPDESCRIPTIONE").length());
        assertEquals(List.of("张三", "测试应用", "测试单据", "测试组织", "{\"a\":1}", ""), List.of(row.get("FUSERNAME"),
            row.get("FBIZAPPNAME"), row.get("FBIZOBJNAME"), row.get("FORGNAME"), row.get("FMODIFYCONTENT"),
            row.get("FMODIFYBILLID")));
        assertNull(other.get("FBIZAPPNAME"));
        assertEquals("测试单据", other.get("FBIZOBJNAME"));
    }

    @Test
    void loginLogsAreWrittenToTheTenantsLogDatabase() throws Exception {
        long user = user("李四", "Li Si");
        // With en_US in the context, the names are expected in English, such as "Li Si" and "Test
        // app".
        context(user, Lang.en_US);
        AppLogInfo known = entry(user, APP_ID);
        AppLogInfo noApp = entry(user, null);
        // A null app and an org of 0 are expected to become "空应用" and "未知组织" in login rows.
        noApp.setOrgID(0L);
        // This id has no user saved in this test, so it exercises the missing-user text "未知用户"
        // and, with "no_app", "未知应用".
        long unknown = user + 1_000_000;
        AppLogInfo unknownUser = entry(unknown, "no_app");

        new LogSaveService().saveLoginLog(List.of(known, noApp, unknownUser), "acct", "tenant");

        List<Map<String, String>> rows = appRows(user);
        Map<String, String> row = rows.get(0).get("FBIZAPPID") != null ? rows.get(0) : rows.get(1);
        Map<String, String> other = row == rows.get(0) ? rows.get(1) : rows.get(0);
        // Unlike the audit writer's empty bill id, the login writer is expected to fill unset
        // description, client name and bill id with a single space.
        assertEquals(List.of("Li Si", "Test app", "Test bill", "Test org", " ", " ", " "), List.of(row.get("FUSERNAME"),
            row.get("FBIZAPPNAME"), row.get("FBIZOBJNAME"), row.get("FORGNAME"), row.get("FOPDESCRIPTIONE"),
            row.get("FCLIENTNAMEE"), row.get("FMODIFYBILLID")));
        assertEquals(List.of("空应用", "未知组织"), List.of(other.get("FBIZAPPNAME"), other.get("FORGNAME")));
        Map<String, String> missing = appRows(unknown).get(0);
        assertEquals(List.of("未知用户", "未知应用"), List.of(missing.get("FUSERNAME"), missing.get("FBIZAPPNAME")));
    }

    @Test
    void loginUserNamesFollowTheSettingsFormat() throws Exception {
        long user = user("王五", "Wang Wu");
        // Each pair is a format and the name it should produce. For example, "name+number" gives
        // "王五 n<id>", and null means no settings row, which gives just the name.
        String[][] formats = {{"name+number", "王五 n" + user}, {"name+phone", "王五 p" + user},
            {"name+username", "王五 u" + user}, {null, "王五"}};
        for (String[] format : formats) {
            setUserFormat(format[0]);
            AppLogInfo entry = entry(user, APP_ID);
            // Rows for the same user build up across iterations, so the op name carries the format
            // text (or "null") to find this iteration's row.
            entry.setOpName(String.valueOf(format[0]));
            new LogSaveService().saveLoginLog(List.of(entry), "acct", "tenant");
            assertTrue(appRows(user).stream().anyMatch(row -> row.get("FOPNAMEE").equals(String.valueOf(format[0]))
                && row.get("FUSERNAME").equals(format[1])), format[1]);
        }
        // User ids 0 and -1 have no user record. They are expected to get the fixed names "未知用户"
        // and "匿名用户".
        AppLogInfo zero = entry(0L, APP_ID);
        zero.setOpName("zero " + user);
        AppLogInfo anonymous = entry(-1L, APP_ID);
        anonymous.setOpName("anonymous " + user);
        new LogSaveService().saveLoginLog(List.of(zero, anonymous), "acct", "tenant");
        assertEquals("未知用户", appRows(0L).stream().filter(row -> row.get("FOPNAMEE").equals("zero " + user))
            .findAny().get().get("FUSERNAME"));
        assertEquals("匿名用户", appRows(-1L).stream().filter(row -> row.get("FOPNAMEE").equals("anonymous " + user))
            .findAny().get().get("FUSERNAME"));
    }
}
