// Stand-in for the platform's tenant accounts: every tenant's route leads to the DB stand-in's
// database of that route.
package kd.bos.dc.utils;

import java.util.Properties;

import kd.bos.db.DB;
import kd.bos.dc.api.model.Account;

public class AccountUtils {

    public static Account getCorrectAccount(String accountId, String tenantId) {
        return new Account(accountId, tenantId);
    }

    public static Properties getTenantDBInfoByRoutekey(Account account, String routeKey) {
        Properties properties = new Properties();
        properties.setProperty("url", DB.url(routeKey));
        properties.setProperty("user", "sa");
        properties.setProperty("password", "");
        return properties;
    }
}
