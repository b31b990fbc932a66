// Plain stand-in of the host platform: a business event handed to an event plugin.
package kd.bos.bec.model;

public class KDBizEvent implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private long eventId;
    private String variables;

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public String getVariables() {
        return variables;
    }

    public void setVariables(String variables) {
        this.variables = variables;
    }
}
