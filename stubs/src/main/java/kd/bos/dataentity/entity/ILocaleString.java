// Stand-in for the platform's multi-language text.
package kd.bos.dataentity.entity;

public interface ILocaleString {

    /**
     * The text in the current language.
     */
    String getLocaleValue();

    String getLocaleValue_zh_CN();

    String getLocaleValue_en();
}
