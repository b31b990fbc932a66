// Plain stand-in of the host platform: a numbering rule of an entity (a "bos_coderule" row).
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private final String entity;

    public CodeRuleInfo(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }
}
