/*
 * Checks how operation log entries are published and stored. addBatchLog of LogServiceImpl is
 * expected to publish them on the base/log_service queue. LogConsumer.onMessage is expected to
 * save each one into bos_log_operation_v3, bos_log_operation_other or bos_log_admin_operation.
 * Tests that call record swap in a Recorder as the queue's consumer, so they see the raw messages
 * instead of stored rows. restore registers the displaced consumer again and clears the thread's
 * request context, so no test inherits a user from another.
 */
package kd.bos.log.service;

import static kd.bos.log.service.LogTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.PlatformData;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageConsumer;

class OperationLogTest {
    /**
     * Whatever register returned when record swapped the Recorder in; null when the test never
     * called record.
     */
    private MessageConsumer replaced;

    @AfterEach
    void restore() {
        if (replaced != null) {
            MQFactory.get().register("base", "log_service", replaced);
        }
        RequestContext.set(null);
    }

    /**
     * A fresh Recorder per call, so a test sees only the messages that its own addBatchLog
     * publishes.
     */
    private Recorder record() {
        Recorder recorder = new Recorder();
        replaced = MQFactory.get().register("base", "log_service", recorder);
        return recorder;
    }

    @Test
    void operationLogsAreStoredByTheirKind() {
        // The first name is empty, yet the stored username is expected to be the second one even
        // under zh_CN.
        long user = user("", "Li Si");
        context(user, Lang.zh_CN);
        OpLogAppInfo web = op("audit");
        // 300 characters, which the v3 row is expected to hold cut to 255.
        web.setOpDescription("d".repeat(300));
        OpLogAppInfo other = op("audit");
        // Client type api sends this entry to bos_log_operation_other rather than to v3.
        other.setClientType("api");
        // The other row is expected to show this text with {0} filled from the JSON argument
        // array, giving "单据 B-1 已审核".
        other.setOpDescription("单据 {0} 已审核");
        other.setOpDescProjId("test-log");
        other.setOpDescResId("desc_audit");
        other.setOpDescArgs("[\"B-1\"]");
        // User 2 is saved as a super admin, so an entry under that id is expected in
        // bos_log_admin_operation with that admin type and the zh_CN name.
        PlatformData.save("bos_user", 2L, "name", new LocaleString("管理员", "Admin"), "admintype", "SUPER_ADMIN");
        OpLogAppInfo admin = op("audit");
        admin.setUserID(2L);
        admin.setOpDescription("admin " + user);

        new LogServiceImpl().addBatchLog(List.of(web, other, admin));

        // Beyond what op gives it, the web entry set none of these fields, so they are expected to
        // be filled in on the way to storage.
        DynamicObject v3 = stored("bos_log_operation_v3", "user", user).get(0);
        assertEquals("Li Si", v3.get("username"));
        assertEquals(APP_ID, v3.get("bizapp"));
        assertEquals("测试单据", v3.get("bizobjname"));
        assertEquals(ORG, v3.get("org"));
        assertEquals("web", v3.get("clienttype"));
        assertEquals("127.0.0.1", v3.get("clientip"));
        assertEquals(255, v3.getString("opdesc").length());
        assertEquals("audit", v3.get("opkey"));
        assertEquals("审核", v3.get("opname"));
        assertNotNull(v3.get("optime"));

        DynamicObject others = stored("bos_log_operation_other", "user", user).get(0);
        assertEquals("单据 B-1 已审核", others.get("opdescriptione"));
        assertEquals("api", others.get("clienttype"));

        DynamicObject adminLog = stored("bos_log_admin_operation", "opDescription", "admin " + user).get(0);
        assertEquals("SUPER_ADMIN", adminLog.get("userType"));
        assertEquals("管理员", adminLog.get("userName"));
        assertEquals("审核", adminLog.get("opName"));
    }

    @Test
    void adminAndClientTypeDecideTheEntity() {
        long user = user("王五", "Wang Wu");
        LogConsumer consumer = new LogConsumer();
        // The Recorder also serves as acknowledger; onMessage is expected to answer exactly once
        // with ack after saving both entries.
        Recorder acker = new Recorder();
        OpLogAppInfo adminWithBill = op("audit");
        // User 3 with a mobile client and a modified bill id is expected in v3, not in the admin
        // entity, while noClient, lacking a client type, is expected in the other entity.
        adminWithBill.setUserID(3L);
        adminWithBill.setClientType("mobile");
        adminWithBill.setModifyBillID("bill-" + user);
        adminWithBill.setOpDescription("bill-" + user);
        adminWithBill.setOpTime(new Date());
        OpLogAppInfo noClient = op("audit");
        noClient.setUserID(user);
        noClient.setOrgID(ORG);

        // The consumer is called directly with message id m and the flag false, so nothing passes
        // through the queue.
        consumer.onMessage(new ArrayList<AppLogInfo>(List.of(adminWithBill, noClient)), "m", false, acker);

        assertEquals(1, stored("bos_log_operation_v3", "opdesc", "bill-" + user).size());
        assertTrue(stored("bos_log_admin_operation", "opDescription", "bill-" + user).isEmpty());
        assertEquals(1, stored("bos_log_operation_other", "user", user).size());
        assertEquals(List.of("ack"), acker.answers);
    }

    @Test
    void longDescriptionArgumentsAreTrimmedFromTheLastOne() {
        long user = user("赵六", "Zhao Liu");
        context(user, Lang.zh_CN);
        OpLogAppInfo trimmed = op("audit");
        // Serialized this is 307 characters: 200 a's, 100 b's and seven brackets, quotes and
        // comma.
        trimmed.setOpDescArgs("[\"" + "a".repeat(200) + "\",\"" + "b".repeat(100) + "\"]");
        OpLogAppInfo broken = op("audit");
        // 301 characters that do not parse as a JSON array; the row is expected to keep an empty
        // opdescargs.
        broken.setOpDescArgs("[" + "x".repeat(300));

        new LogServiceImpl().addBatchLog(List.of(trimmed, broken));

        List<String> args = new ArrayList<>();
        stored("bos_log_operation_v3", "user", user).forEach(o -> args.add(o.getString("opdescargs")));
        // The first argument stays whole and the last is cut from 100 to 47 characters, leaving a
        // valid 254-character array.
        assertTrue(args.contains("[\"" + "a".repeat(200) + "\",\"" + "b".repeat(47) + "\"]"), args.toString());
        assertTrue(args.contains(""), args.toString());
    }

    @Test
    void contextFillsOnlyMissingValues() {
        Recorder recorder = record();
        context(user("钱七", "Qian Qi"), Lang.zh_CN);
        OpLogAppInfo missing = op("audit");
        OpLogAppInfo set = op("audit");
        Date time = new Date(1000L);
        set.setUserID(5L);
        set.setOrgID(6L);
        set.setClientType("api");
        set.setClientIP("127.0.0.9");
        set.setClientName("tool");
        set.setOpTime(time);

        new LogServiceImpl().addBatchLog(List.of(missing, set));

        // The first published message holds both entries in order, checked before anything stores
        // them.
        List<?> message = (List<?>) recorder.messages.get(0);
        AppLogInfo filled = (AppLogInfo) message.get(0);
        // The context keeps the user id as a String while the entry holds a long, so both compare
        // as text.
        assertEquals(RequestContext.get().getUserId(), String.valueOf(filled.getUserID()));
        assertEquals(ORG, filled.getOrgID());
        assertEquals("web", filled.getClientType());
        assertEquals("web", filled.getClientName());
        assertEquals("127.0.0.1,127.0.0.2", filled.getClientIP());
        assertNotNull(filled.getOpTime());
        AppLogInfo kept = (AppLogInfo) message.get(1);
        assertEquals(List.of(5L, 6L, "api", "127.0.0.9", "tool", time), List.of(kept.getUserID(), kept.getOrgID(),
            kept.getClientType(), kept.getClientIP(), kept.getClientName(), kept.getOpTime()));
    }

    @Test
    void batchesArePublishedInMessagesOfAtMost1000() {
        Recorder recorder = record();
        LogServiceImpl service = new LogServiceImpl();
        // A null entry and an empty list are both expected to publish nothing.
        service.addLog(null);
        service.addBatchLog(new ArrayList<>());
        assertTrue(recorder.messages.isEmpty());

        List<AppLogInfo> entries = new ArrayList<>();
        for (int i = 0; i < 2500; i++) {
            entries.add(op("audit"));
        }
        service.addBatchLog(entries);

        List<Integer> sizes = new ArrayList<>();
        recorder.messages.forEach(m -> sizes.add(((List<?>) m).size()));
        assertEquals(List.of(1000, 1000, 500), sizes);
    }

    @Test
    void messagesOfOver1000RowsAreAllSaved() {
        long user = user("孙八", "Sun Ba");
        context(user, Lang.zh_CN);
        List<AppLogInfo> entries = new ArrayList<>();
        // Each entry sets its own user, org, client and time; the 1500 go to the consumer in one
        // message, larger than the 1000 a published message holds.
        for (int i = 0; i < 1500; i++) {
            OpLogAppInfo entry = op("audit");
            entry.setUserID(user);
            entry.setOrgID(ORG);
            entry.setClientType("web");
            entry.setOpTime(new Date());
            entries.add(entry);
        }
        Recorder acker = new Recorder();

        new LogConsumer().onMessage(new ArrayList<>(entries), "m", false, acker);

        assertEquals(1500, stored("bos_log_operation_v3", "user", user).size());
        assertEquals(List.of("ack"), acker.answers);
    }
}
