package kd.bos.log.service.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class UserFormatCache {
    private static Log logger = LogFactory.getLog(UserFormatCache.class);

    /**
     * The '+'-joined user-name format, for example "name+username". The log settings hold one
     * format for every user type: FOPUSERFORMAT of T_LOG_APPSETTING, "name" when unset.
     */
    public static String getUserFormat(String userType) {
        // There is no WHERE clause, so only the first row counts and userType never changes the
        // result.
        String sql = "SELECT FOPUSERFORMAT FROM T_LOG_APPSETTING";
        try (DataSet dataSet = DB.queryDataSet(UserFormatCache.class.getName(), DBRoute.log, sql)) {
            if (!dataSet.isEmpty()) {
                String format = dataSet.next().getString(0);
                if (StringUtils.isNotEmpty(format)) {
                    return format;
                }
            }
        } catch (Exception e) {
            // A failing query is logged and the method still returns "name", so callers never see
            // the exception.
            logger.error(e);
        }
        return "name";
    }
}
