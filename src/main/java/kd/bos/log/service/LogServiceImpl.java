/*
 * Sends application log records to a message queue and reads a user's recent operation logs back.
 * Records of type 3 are published one by one as they are; other records go through a batch path
 * that fills blank user, org, time and client fields from the current request context and
 * publishes them in groups of at most BATCH_SIZE. Both write paths publish to the same
 * "log_service" publisher on "base" and close it when done. Reading tries the v3 operation-log
 * entity first and falls back to the web log entity only when v3 has no rows, localizing operation
 * names from resources or entity metadata.
 */
package kd.bos.log.service;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class LogServiceImpl implements ILogService {
    /**
     * Largest number of records sent in one publish call; 2500 records go out as 1000, 1000 and
     * 500.
     */
    private static final int BATCH_SIZE = 1000;

    public void addLog(AppLogInfo appLogInfo) {

        if (appLogInfo == null) {
            return;
        }
        // Type 3 records skip the context filling below and are published as a single object
        // rather than a list.
        if (appLogInfo.getLogType() == 3) {// 操作日志直接发送到MQ
            addOpLog(appLogInfo);
            return;
        }
        // Any other type takes the batch path as a one-element list, so single and batch writes
        // fill fields the same way.
        List<AppLogInfo> appLogInfoList = new ArrayList<>(1);
        appLogInfoList.add(appLogInfo);
        addBatchLog(appLogInfoList);
    }

    private void addOpLog(AppLogInfo appLogInfo) {
        // Exceptions from publish are swallowed here, and the publisher is closed in the finally
        // block whether or not sending worked.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("base", "log_service");
        try {
            pub.publish(appLogInfo);
        } catch (Exception e) {// NOSONAR
            // 发送失败时忽略
        } finally {
            pub.close();
        }
    }

    /**
     * Changes the caller's AppLogInfo objects in place, setting each empty field before
     * publishing; exceptions from publish reach the caller, and the publisher is still closed.
     */
    public void addBatchLog(List<AppLogInfo> appLogInfoList) {
        if (appLogInfoList == null || appLogInfoList.isEmpty()) {
            return;
        }
        MessagePublisher pub = MQFactory.get().createSimplePublisher("base", "log_service");
        try {
            // Fallbacks used when no request context exists: user and org 0, client and IP empty
            // strings.
            Long loginUser = 0L;
            Long loginOrgId = 0L;
            String loginClient = "";
            String loginClientIP = "";
            if (RequestContext.get() != null) {
                if (StringUtils.isNotEmpty(RequestContext.get().getUserId())) {
                    // The context user id is a string, so a non-numeric value makes parseLong
                    // throw.
                    loginUser = Long.parseLong(RequestContext.get().getUserId());
                }
                loginOrgId = RequestContext.get().getOrgId();
                if (StringUtils.isNotEmpty(RequestContext.get().getClient())) {
                    loginClient = RequestContext.get().getClient();
                }
                if (StringUtils.isNotEmpty(RequestContext.get().getLoginIP())) {
                    loginClientIP = RequestContext.get().getLoginIP();
                }
            }
            // Taken once so every record without an opTime in this call gets the same timestamp.
            Date currentTime = new Date();
            List<AppLogInfo> messageBuffer = new ArrayList<>(BATCH_SIZE);
            for (AppLogInfo appLogInfo : appLogInfoList) {
                // 从上下文里补充
                Long userId = appLogInfo.getUserID();
                appLogInfo.setUserID(userId == null ? loginUser : userId);

                Long orgId = appLogInfo.getOrgID();
                appLogInfo.setOrgID(orgId == null ? loginOrgId : orgId);

                Date opTime = appLogInfo.getOpTime();
                appLogInfo.setOpTime(opTime == null ? currentTime : opTime);

                String clientType = appLogInfo.getClientType();
                appLogInfo.setClientType(StringUtils.isEmpty(clientType) ? loginClient : clientType);

                String clientIP = appLogInfo.getClientIP();
                appLogInfo.setClientIP(StringUtils.isEmpty(clientIP) ? loginClientIP : clientIP);

                String clientName = appLogInfo.getClientName();
                // Client name falls back to the context client, the same value used for client
                // type, because the context offers no separate name.
                appLogInfo.setClientName(StringUtils.isEmpty(clientName) ? loginClient : clientName);

                messageBuffer.add(appLogInfo);

                if (messageBuffer.size() >= BATCH_SIZE) {
                    pub.publish(messageBuffer);
                    // 轻量版不可以使用 buffer clear
                    if (Boolean.getBoolean("lightweightdeploy")) {
                        messageBuffer = new ArrayList<>(BATCH_SIZE);
                    } else {
                        messageBuffer.clear();
                    }
                }
            }

            // Reached with an empty buffer when the input size is an exact multiple of BATCH_SIZE,
            // so no empty batch is published.
            if (messageBuffer.isEmpty()) {
                return;
            }
            pub.publish(messageBuffer);
            if (!Boolean.getBoolean("lightweightdeploy")) {
                messageBuffer.clear();
            }
        } finally {
            pub.close();
        }
    }

    public List<Map<String, Object>> getOperationLogByUserId(Long userId, int month, int top) {
        // Only upper bounds are applied: top above 3000 becomes 3000 and month above 12 becomes
        // 12, so month 15 filters from twelve months back.
        if (top >= 3000) {
            top = 3000;
        }
        if (month >= 12) {
            month = 12;
        }

        List<QFilter> qFilterList = new ArrayList<>(8);
        qFilterList.add(new QFilter("optime", ">=", getDateFilter(month)));
        qFilterList.add(new QFilter("user", "=", userId));

        // 优先从v3里取
        List<Map<String, Object>> v3Result = getOpLogV3(top, qFilterList);
        // getOpLogV3 gives null when the v3 query finds no rows, so an empty v3 result also leads
        // to the v2 query.
        if (v3Result != null) {
            return v3Result;
        }

        return getOpLogV2(top, qFilterList);
    }

    private List<Map<String, Object>> getOpLogV2(int top, List<QFilter> qFilterList) {
        // Loads at most top rows, newest first, and copies the stored app, object, operation names
        // and description into plain maps under the same keys the v3 path uses.
        DynamicObject[] array = BusinessDataServiceHelper
                .load("bos_log_operation_web", "id,bizapp.id,bizobj.id,bizappname,bizobjname,opnamee,opdescriptione,optime",
                         qFilterList.toArray(new QFilter[qFilterList.size()]), "optime desc", top);
        List<Map<String, Object>> result = new ArrayList<>(8);
        for (DynamicObject data : array) {
            Map<String, Object> map = new HashMap<>(8);
            map.put("bizAppId", data.get("bizapp.id"));
            map.put("bizappname", data.get("bizappname"));
            map.put("bizObjId", data.get("bizobj.id"));
            map.put("bizobjname", data.get("bizobjname"));
            map.put("opName", data.getString("opnamee"));
            map.put("opDescription", data.getString("opdescriptione"));
            map.put("opTime", data.get("optime"));
            result.add(map);
        }
        return result;
    }

    private List<Map<String, Object>> getOpLogV3(int top, List<QFilter> qFilterList) {
        DynamicObject[] array = BusinessDataServiceHelper
                .load("bos_log_operation_v3", "id,bizapp.id,bizobj.id,bizobj.number,opname,opkey,opproj,opres,opdesc,opdescproj,opdescres,opdescargs,keyword,optime",
                         qFilterList.toArray(new QFilter[qFilterList.size()]), "optime desc", top);
        // A null or empty array ends with null below rather than an empty list, which is the
        // caller's signal to try v2.
        if (array != null && array.length > 0) {
            List<Map<String, Object>> result = new ArrayList<>(8);

            // 写日志时，若没有指定国际化相关项参数，且 opname 为 opkey
            // 则，在查询时一次性读取实体+操作的标准名称，避免每条记录去取一次
            Set<String> entityNums = new HashSet<>();
            for (DynamicObject objData : array) {
                String entityNum = valueOf(objData.get("bizobj.number"));
                String opkey = valueOf(objData.get("opkey"));
                String opproj = valueOf(objData.get("opproj"));
                String opres = valueOf(objData.get("opres"));
                if (StringUtils.isBlank(opproj) && StringUtils.isBlank(opres) && StringUtils.isNotBlank(opkey)) {
                    entityNums.add(entityNum);
                }
            }
            Map<String, List<Map<String, Object>>> operateMap;
            if (entityNums.isEmpty()) {
                operateMap = new HashMap<>(4);
            } else {
                operateMap = EntityMetadataCache.getDataEntityOperations(entityNums);
            }

            for (DynamicObject data : array) {
                Map<String, Object> map = new HashMap<>(8);
                map.put("bizAppId", data.get("bizapp.id"));
                // App and object names are left empty in this path, unlike v2, which fills them
                // from stored fields.
                map.put("bizappname", "");
                map.put("bizObjId", data.get("bizobj.id"));
                map.put("bizobjname", "");
                map.put("opTime", data.get("optime"));

                String opname = valueOf(data.get("opname"));
                String entityNum = valueOf(data.get("bizobj.number"));
                String opkey = valueOf(data.get("opkey"));

                String opproj = valueOf(data.get("opproj"));
                String opres = valueOf(data.get("opres"));

                // Under zh_CN the stored opname is shown unchanged.
                if (isZHCNEnv()) {
                    map.put("opName", opname);
                } else {
                    // Outside zh_CN the order is: resource text when opproj, opres and opname are
                    // all set; else the metadata name for the current language found by matching
                    // opkey; else opkey, or opname when opkey is blank.
                    String displayOpName = StringUtils.isNotBlank(opkey) ? opkey : opname;
                    if (StringUtils.isNotBlank(opproj) && StringUtils.isNotBlank(opres)
                            && StringUtils.isNotBlank(opname)) {
                        displayOpName = ResManager.loadKDString(opname, opres, opproj, new Object[0]);
                    } else if (!StringUtils.isBlank(opkey) && !StringUtils.isBlank(entityNum)) {
                        List<Map<String, Object>> maps = operateMap.get(entityNum);
                        if (CollectionUtils.isNotEmpty(maps)) {
                            Optional<Map<String, Object>> option =
                                    maps.stream().filter(item -> StringUtils.equals(String.valueOf(item.get("key")), opkey))
                                            .findAny();
                            if (option.isPresent()) {
                                Object name = option.get().get("name");
                                if (name instanceof Map) {// {"zh_CN":"保存","en_US":"Save","zh_HK":"保文"}
                                    Map localName = (Map)name;
                                    // The name map is keyed by language code, such as "en_US"; if
                                    // no entry exists for the current language, the opkey/opname
                                    // fallback stays.
                                    Object localValue = localName.get(RequestContext.get().getLang().toString());
                                    if (localValue != null) {
                                        displayOpName = valueOf(localValue);
                                    }
                                }
                            }
                        }
                    }
                    map.put("opName", displayOpName);
                }

                String opDesc = valueOf(data.get("opdesc"));
                String opDescProj = valueOf(data.get("opdescproj"));
                String opDescRes = valueOf(data.get("opdescres"));
                String opDescArgs = valueOf(data.get("opdescargs"));
                // The description is resolved for the current language by LogSaveService from the
                // stored text, resource project, resource key and arguments.
                opDesc = LogSaveService.getOpDisplayDesc(Lang.get(), opDesc, opDescProj, opDescRes, opDescArgs);
                map.put("opDescription", opDesc);

                result.add(map);
            }
            return result;
        }
        return null;
    }

    /**
     * Returns midnight in the system time zone, month calendar months before today; month 0 gives
     * the start of today.
     */
    private Date getDateFilter(int month) {
        LocalDate today = LocalDate.now();
        LocalDate monthsAgo = today.minusMonths(month);
        Instant instant = monthsAgo.atStartOfDay(ZoneId.systemDefault()).toInstant();
        return Date.from(instant);
    }

    /**
     * Null and blank values become "", and any other value is cast to String.
     */
    private static String valueOf(Object val) {
        if (val == null)
            return "";
        if (StringUtils.isNotBlank(val.toString())) {
            return (String)val;
        }
        return "";
    }

    private static boolean isZHCNEnv() {
        // Reads the request context's language without a null check, so it needs a request context
        // to be present.
        return RequestContext.get().getLang() == Lang.zh_CN;
    }
}
