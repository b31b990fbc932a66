// Plain stand-in of the host platform: a date range control over a start and an end date field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class DateRangeEdit extends Control {

    private String startDateFieldKey;

    private String endDateFieldKey;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public void setStartDateFieldKey(String startDateFieldKey) {
        this.startDateFieldKey = startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }

    public void setEndDateFieldKey(String endDateFieldKey) {
        this.endDateFieldKey = endDateFieldKey;
    }
}
