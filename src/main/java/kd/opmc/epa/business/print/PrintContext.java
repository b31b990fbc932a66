/*
 * Context of one print output: the primary key, as text, of the form being printed, which
 * PrintFileOutputStream puts into the path of the uploaded file.
 */
package kd.opmc.epa.business.print;

public class PrintContext {

    private String appFormPkIdStr;

    public String getAppFormPkIdStr() {
        return appFormPkIdStr;
    }

    public void setAppFormPkIdStr(String appFormPkIdStr) {
        this.appFormPkIdStr = appFormPkIdStr;
    }
}
