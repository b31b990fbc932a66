// Plain stand-in of the host platform: a time range control over a start and an end time field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TimeRangeEdit extends Control {

    private String startTimeFieldKey;

    private String endTimeFieldKey;

    public String getStartTimeFieldKey() {
        return startTimeFieldKey;
    }

    public void setStartTimeFieldKey(String startTimeFieldKey) {
        this.startTimeFieldKey = startTimeFieldKey;
    }

    public String getEndTimeFieldKey() {
        return endTimeFieldKey;
    }

    public void setEndTimeFieldKey(String endTimeFieldKey) {
        this.endTimeFieldKey = endTimeFieldKey;
    }
}
