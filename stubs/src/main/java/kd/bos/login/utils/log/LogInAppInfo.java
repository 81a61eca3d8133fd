// Stand-in for the login module's login log entry.
package kd.bos.login.utils.log;

import kd.bos.log.api.AppLogInfo;

public class LogInAppInfo extends AppLogInfo {
    private static final long serialVersionUID = 1L;

    private String extendClientName;

    public String getExtendClientName() {
        return extendClientName;
    }

    public void setExtendClientName(String extendClientName) {
        this.extendClientName = extendClientName;
    }
}
