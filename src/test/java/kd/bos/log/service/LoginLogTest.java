/*
 * Tests the login-log path into bos_login_log_new. They cover a full entry through LogServiceImpl
 * and an authorization-confirmation message published on the queue. They also check that a body
 * that is not a log is acknowledged, and which fixed texts LogSaveService writes for a missing
 * user, app or org. reset clears the format setting and context after each test.
 */
package kd.bos.log.service;

import static kd.bos.log.service.LogTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.login.utils.log.LogInAppInfo;
import kd.bos.login.utils.log.OperateConfirmLog;
import kd.bos.mq.MQFactory;

class LoginLogTest {

    @AfterEach
    void reset() {
        setUserFormat(null);
        RequestContext.set(null);
    }

    /**
     * logType 1 marks a login entry.
     */
    private static LogInAppInfo login(long user) {
        LogInAppInfo entry = new LogInAppInfo();
        entry.setLogType(1);
        entry.setUserID(user);
        return entry;
    }

    @Test
    void loginLogsAreStored() {
        long user = user("张三", "Zhang San");
        context(user, Lang.zh_CN);
        // With "name+username", the stored name is the name and user name joined by a space, for
        // example "张三 u<id>".
        setUserFormat("name+username");
        LogInAppInfo entry = login(user);
        entry.setOpName("登录");
        entry.setOpDescription("登录成功");
        entry.setClientName("Chrome");
        entry.setClientIP("127.0.0.3,127.0.0.4");
        entry.setBizAppID(APP_ID);
        entry.setOrgID(ORG);
        // The client name extension is expected upper-cased, so "app" is stored as "APP" in
        // extendfield1.
        entry.setExtendClientName("app");

        new LogServiceImpl().addLog(entry);

        DynamicObject stored = stored("bos_login_log_new", "userid", user).get(0);
        assertTrue(stored.get("id") instanceof Long);
        assertEquals("张三 u" + user, stored.get("username"));
        assertEquals("登录", stored.get("opname"));
        assertEquals("登录成功", stored.get("opdesc"));
        assertNotNull(stored.get("opdate"));
        assertEquals("Chrome", stored.get("clientname"));
        assertEquals("127.0.0.3", stored.get("clientip"));
        assertEquals(APP_ID, stored.get("bizappid"));
        assertEquals("测试应用", stored.get("bizappname"));
        assertEquals(ORG, stored.get("orgid"));
        assertEquals("测试组织", stored.get("orgname"));
        assertEquals("APP", stored.get("extendfield1"));
    }

    @Test
    void confirmationLogsAreStored() {
        long user = user("李四", "Li Si");
        OperateConfirmLog confirm = new OperateConfirmLog();
        confirm.setFormNumber(OBJ);
        confirm.setVerifyOperate("delete");
        confirm.setVerifyMode("sms");
        confirm.setOpResult("success");
        confirm.setOpDate(new Date(5000L));
        confirm.setOpUser(user);

        // The store is read right after publish, so this test depends on delivery to the consumer
        // finishing before publish returns.
        MQFactory.get().createSimplePublisher("base", "log_service").publish(confirm);

        DynamicObject stored = stored("bos_authoperate_log", "operateuser", user).get(0);
        assertEquals(List.of(OBJ, "delete", "sms", "success", new Date(5000L)), List.of(stored.get("bizobj"),
            stored.get("verifyoperate"), stored.get("verifymode"), stored.get("authoperateresult"), stored.get("operatedate")));
    }

    @Test
    void otherMessagesAreAcknowledgedAndDropped() {
        Recorder acker = new Recorder();
        // Acknowledging an unknown body, not denying it, keeps it from coming back.
        new LogConsumer().onMessage("not a log", "m", false, acker);
        assertEquals(List.of("ack"), acker.answers);
    }

    @Test
    void userNamesFollowTheFormat() {
        long user = user("王五", "Wang Wu");
        long unknown = user + 1_000_000;
        AppLogInfo plain = login(user);
        AppLogInfo missing = login(unknown);

        // This writer's fallback texts differ from the ones in DirectWritersTest. Here they are
        // "用户名不存在" for a missing user, "空应用" for no app, and "组织名不存在" for an unset org.
        new LogSaveService().saveLoginLog(List.of(plain, missing));

        assertEquals("王五", stored("bos_login_log_new", "userid", user).get(0).get("username"));
        assertEquals("用户名不存在", stored("bos_login_log_new", "userid", unknown).get(0).get("username"));
        assertEquals("空应用", stored("bos_login_log_new", "userid", user).get(0).get("bizappname"));
        assertEquals("组织名不存在", stored("bos_login_log_new", "userid", user).get(0).get("orgname"));
    }
}
