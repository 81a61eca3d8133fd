/*
 * Entry points for writing one or many log entries and reading a user's operation logs as column
 * maps.
 */
package kd.bos.log.api;

import java.util.List;
import java.util.Map;

public interface ILogService {

    void addLog(AppLogInfo appLogInfo);

    void addBatchLog(List<AppLogInfo> appLogInfoList);

    List<Map<String, Object>> getOperationLogByUserId(Long userId, int month, int top);
}
