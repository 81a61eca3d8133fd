// Stand-in for the login module's confirmation log message.
package kd.bos.login.utils.log;

import java.io.Serializable;
import java.util.Date;

public class OperateConfirmLog implements Serializable {
    private static final long serialVersionUID = 1L;

    private String formNumber;
    private String verifyOperate;
    private String verifyMode;
    private String opResult;
    private Date opDate;
    private Long opUser;

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public String getVerifyOperate() {
        return verifyOperate;
    }

    public void setVerifyOperate(String verifyOperate) {
        this.verifyOperate = verifyOperate;
    }

    public String getVerifyMode() {
        return verifyMode;
    }

    public void setVerifyMode(String verifyMode) {
        this.verifyMode = verifyMode;
    }

    public String getOpResult() {
        return opResult;
    }

    public void setOpResult(String opResult) {
        this.opResult = opResult;
    }

    public Date getOpDate() {
        return opDate;
    }

    public void setOpDate(Date opDate) {
        this.opDate = opDate;
    }

    public Long getOpUser() {
        return opUser;
    }

    public void setOpUser(Long opUser) {
        this.opUser = opUser;
    }
}
