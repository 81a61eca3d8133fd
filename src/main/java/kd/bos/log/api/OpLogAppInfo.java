/*
 * Extends the base entry with an operation key, a keyword, and project/resource ids. These let the
 * operation name and description be resolved per language. Every member is a plain property with
 * no logic.
 */
package kd.bos.log.api;

/**
 * An operation log entry with the resource ids of its name and description.
 */
public class OpLogAppInfo extends AppLogInfo {
    private static final long serialVersionUID = 1L;

    /**
     * The tests expect this key to be resolved through the object's operation list. For example,
     * "audit" on test_bill becomes the name "审核".
     */
    private String opKey;
    private String opProjId;
    private String opResId;
    private String opDescProjId;
    private String opDescResId;
    // a JSON array of strings
    private String opDescArgs;
    /**
     * This travels to the Elasticsearch document as the field "keyword".
     */
    private String keyWord;

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public String getOpProjId() {
        return opProjId;
    }

    public void setOpProjId(String opProjId) {
        this.opProjId = opProjId;
    }

    public String getOpResId() {
        return opResId;
    }

    public void setOpResId(String opResId) {
        this.opResId = opResId;
    }

    public String getOpDescProjId() {
        return opDescProjId;
    }

    public void setOpDescProjId(String opDescProjId) {
        this.opDescProjId = opDescProjId;
    }

    public String getOpDescResId() {
        return opDescResId;
    }

    public void setOpDescResId(String opDescResId) {
        this.opDescResId = opDescResId;
    }

    public String getOpDescArgs() {
        return opDescArgs;
    }

    public void setOpDescArgs(String opDescArgs) {
        // The tests expect element n to replace {n} in the description. For example, ["B-1"] with
        // "单据 {0} 已审核" gives "单据 B-1 已审核".
        this.opDescArgs = opDescArgs;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }
}
