/*
 * Holds one log entry as plain mutable properties, and every method only reads or writes a single
 * field. The language is taken once from Lang.get() when the object is built and has no setter.
 * Because the entry is serialized, a receiver sees the sender's language value, not its own.
 */
package kd.bos.log.api;

import java.io.Serializable;
import java.util.Date;

import kd.bos.lang.Lang;

/**
 * A log entry. It travels as a queue message, so it is Serializable.
 */
public class AppLogInfo implements Serializable {
    /**
     * The fixed value lets both ends of the queue deserialize entries while it stays the same.
     * Changing it makes entries serialized under the other value fail to read.
     */
    private static final long serialVersionUID = 1L;

    // 1 login log, 3 operation log
    private int logType;
    /**
     * This is boxed, so it may be null. The tests use 0 and -1 as special users and expect them to
     * be written as "未知用户" and "匿名用户".
     */
    private Long userID;
    private Long orgID;
    private String bizAppID;
    private String bizObjID;
    private String clientIP;
    private String clientType;
    private String clientName;
    /**
     * The audit writer is expected to cut this to 255 characters. A 300-character description
     * comes back as exactly 255.
     */
    private String opName;
    private String opDescription;
    private Date opTime;
    private String status;
    private String modifyBillID;
    private String modifyBillNo;
    /**
     * This is stored unchanged. For example, {"a":1} reaches the content column as {"a":1}.
     */
    private String modifyContent;
    private String modifyContentTag;
    private String modifyFields;
    // the language of the context that created the entry
    private final String language = Lang.get().toString();

    public int getLogType() {
        return logType;
    }

    /**
     * No range check is done here. The tests build operation entries with 3 and login entries with
     * 1.
     */
    public void setLogType(int logType) {
        this.logType = logType;
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public Long getOrgID() {
        return orgID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public String getBizAppID() {
        return bizAppID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getModifyBillID() {
        return modifyBillID;
    }

    public void setModifyBillID(String modifyBillID) {
        this.modifyBillID = modifyBillID;
    }

    public String getModifyBillNo() {
        return modifyBillNo;
    }

    public void setModifyBillNo(String modifyBillNo) {
        this.modifyBillNo = modifyBillNo;
    }

    public String getModifyContent() {
        return modifyContent;
    }

    public void setModifyContent(String modifyContent) {
        this.modifyContent = modifyContent;
    }

    public String getModifyContentTag() {
        return modifyContentTag;
    }

    public void setModifyContentTag(String modifyContentTag) {
        this.modifyContentTag = modifyContentTag;
    }

    public String getModifyFields() {
        return modifyFields;
    }

    public void setModifyFields(String modifyFields) {
        this.modifyFields = modifyFields;
    }

    /**
     * The value is fixed at construction, and field initializers do not run on deserialization. So
     * an entry read from the queue keeps the language of the context that created it.
     */
    public String getLanguage() {
        return language;
    }
}
