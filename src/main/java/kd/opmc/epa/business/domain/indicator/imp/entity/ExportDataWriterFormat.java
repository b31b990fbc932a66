/*
 * Describes one entity in a tree of export data writers: its name, the main entity it belongs to,
 * whether it is the main or an entry entity, a map of per-field property maps, and its child nodes
 * in next. The class only stores these values; entityName and next are also public, so they can be
 * changed without going through the setters.
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExportDataWriterFormat {
	
public String entityName;

private String mainEntityName;

private boolean mainEntityFlag;

private boolean entryEntityFlag;

/**
 * The default ConcurrentHashMap rejects null keys and values; a map passed to setFields may not.
 */
private Map<String,Map<String,Object>> fields = new ConcurrentHashMap<String, Map<String,Object>>(16);

public List<ExportDataWriterFormat> next = new LinkedList<ExportDataWriterFormat>();

public String getEntityName() {
	return entityName;
}

public void setEntityName(String entityName) {
	this.entityName = entityName;
}

public String getMainEntityName() {
	return mainEntityName;
}

public void setMainEntityName(String mainEntityName) {
	this.mainEntityName = mainEntityName;
}

public boolean getMainEntityFlag() {
	return mainEntityFlag;
}

public void setMainEntityFlag(boolean mainEntityFlag) {
	this.mainEntityFlag = mainEntityFlag;
}

public boolean getEntryEntityFlag() {
	return entryEntityFlag;
}

public void setEntryEntityFlag(boolean entryEntityFlag) {
	this.entryEntityFlag = entryEntityFlag;
}

public Map<String, Map<String, Object>> getFields() {
	return fields;
}

public void setFields(Map<String, Map<String, Object>> fields) {
	this.fields = fields;
}

public List<ExportDataWriterFormat> getNext() {
	return next;
}

public void setNext(List<ExportDataWriterFormat> next) {
	this.next = next;
}


}
