// Stand-in for the platform's app service, over the bos_devportal_bizapp data.
package kd.bos.servicehelper.devportal;

import kd.bos.servicehelper.DataStore;

public class BizAppServiceHelp {

    /**
     * Null when no app has that number.
     */
    public static String getAppIdByAppNumber(String number) {
        return DataStore.all("bos_devportal_bizapp").stream().filter(app -> number.equals(app.getString("number")))
            .map(app -> app.getString("id")).findAny().orElse(null);
    }
}
