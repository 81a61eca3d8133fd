// The host's part, as the platform does it: a request context, the platform records that the
// entries name, a few entries logged through LogServiceImpl, and what it reads back.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.log.service.LogServiceImpl;

public class LogServiceExample {

    public static void main(String[] args) {
        RequestContext.set(new RequestContext("1001", 100L, "web", "127.0.0.1", Lang.zh_CN));
        PlatformData.save("bos_user", 1001L, "name", new LocaleString("张三", "Zhang San"), "username", "zhangsan");
        PlatformData.save("bos_org", 100L, "name", new LocaleString("总部", "Head office"));
        PlatformData.save("bos_devportal_bizapp", "app01", "number", "fi", "name", new LocaleString("财务", "Finance"));
        PlatformData.save("bos_objecttype", "fi_voucher", "number", "fi_voucher", "name", new LocaleString("凭证", "Voucher"));
        EntityMetadataCache.setDataEntityOperate("fi_voucher", List.of(
            Map.of("key", "save", "name", Map.of("zh_CN", "保存", "en_US", "Save")),
            Map.of("key", "submit", "name", Map.of("zh_CN", "提交", "en_US", "Submit"))));

        LogServiceImpl logService = new LogServiceImpl();
        List<AppLogInfo> entries = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (String opKey : new String[] {"save", "submit"}) {
            OpLogAppInfo entry = new OpLogAppInfo();
            entry.setLogType(3);
            entry.setBizAppID("fi");
            entry.setBizObjID("fi_voucher");
            entry.setOpKey(opKey);
            entry.setOpDescription("凭证 " + opKey);
            entry.setOpTime(new Date(now += 1000));
            entries.add(entry);
        }
        logService.addBatchLog(entries);

        for (Map<String, Object> operation : logService.getOperationLogByUserId(1001L, 1, 10)) {
            System.out.println(operation);
        }
    }
}
