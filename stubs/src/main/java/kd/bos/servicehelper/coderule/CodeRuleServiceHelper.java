// Plain stand-in of the host platform: numbers from an entity's numbering rule, a "bos_coderule"
// row (entity, prefix, seq) of the store: prefix plus the next sequence value, four digits wide.
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CodeRuleServiceHelper {

    private static final HRBaseServiceHelper RULES = new HRBaseServiceHelper("bos_coderule");

    /**
     * The rule is found by entity alone, and the callers' object and org arguments are ignored;
     * the host's rules can differ by organisation and take parts of the number from the object's
     * fields.
     */
    private static DynamicObject rule(String entity) {
        return RULES.queryOne("", new QFilter[]{new QFilter("entity", "=", entity)});
    }

    public static boolean isExist(String entity, DynamicObject obj, String org) {
        return rule(entity) != null;
    }

    public static CodeRuleInfo getCodeRule(String entity, DynamicObject obj, String org) {
        return rule(entity) == null ? null : new CodeRuleInfo(entity);
    }

    public static synchronized String getNumber(String entity, DynamicObject obj, String org) {
        DynamicObject rule = rule(entity);
        if (rule == null) {
            return null;
        }
        long seq = rule.getLong("seq") + 1;
        rule.set("seq", seq);
        RULES.saveOne(rule);
        return (rule.getString("prefix") == null ? "" : rule.getString("prefix")) + String.format("%04d", seq);
    }

    public static String getNumber(CodeRuleInfo info, DynamicObject obj) {
        return info == null ? null : getNumber(info.getEntity(), obj, null);
    }

    public static String[] getBatchNumber(String entity, DynamicObject obj, String org, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = getNumber(entity, obj, org);
        }
        return numbers;
    }

    /** Numbers every object that has none yet. */
    public static void injectNumbers(String entity, List<DynamicObject> objs) {
        for (DynamicObject obj : objs) {
            String number = obj.getString("number");
            if (number == null || number.isEmpty()) {
                obj.set("number", getNumber(entity, obj, null));
            }
        }
    }
}
