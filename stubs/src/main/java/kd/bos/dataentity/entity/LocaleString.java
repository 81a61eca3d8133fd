// Stand-in for the platform's multi-language text, as the host's data holds it.
package kd.bos.dataentity.entity;

import java.io.Serializable;

import kd.bos.lang.Lang;

public class LocaleString implements ILocaleString, Serializable {
    private static final long serialVersionUID = 1L;

    private final String zhCN;
    private final String en;

    public LocaleString(String zhCN, String en) {
        this.zhCN = zhCN;
        this.en = en;
    }

    @Override
    public String getLocaleValue() {
        return Lang.get() == Lang.en_US ? en : zhCN;
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return zhCN;
    }

    @Override
    public String getLocaleValue_en() {
        return en;
    }
}
