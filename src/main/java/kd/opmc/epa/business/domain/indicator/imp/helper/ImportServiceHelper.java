/*
 * Reads parsed import rows. A template column "indctrtype.number" is parsed into the nested
 * object {"indctrtype": {"number": ...}}, so getObjectValue walks dotted keys through nested
 * objects. getCountries lists the telephone area code of every country in the store, and
 * getPutWhereKey turns a base data cell into the key it is looked up by.
 */
package kd.opmc.epa.business.domain.indicator.imp.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ImportServiceHelper {

    /**
     * Country base data and its telephone area code field; the code leaves both open, these are
     * the names chosen here.
     */
    private static final String COUNTRY_ENTITY = "bd_country";

    private static final String COUNTRY_AREA_CODE_FIELD = "areacode";

    private ImportServiceHelper() {
    }

    /**
     * The value under a dotted key, e.g. "indctrtype.number"; a key kept whole in the row wins
     * over the nested walk. Missing parts give null.
     */
    public static Object getObjectValue(JSONObject row, String key) {
        if (row == null || key == null) {
            return null;
        }
        if (row.containsKey(key)) {
            return row.get(key);
        }
        int dot = key.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = row.get(key.substring(0, dot));
        if (!(head instanceof JSONObject)) {
            return null;
        }
        return getObjectValue((JSONObject) head, key.substring(dot + 1));
    }

    /**
     * Country number to telephone area code.
     */
    public static Map<String, String> getCountries() {
        DynamicObject[] countries = new HRBaseServiceHelper(COUNTRY_ENTITY).query(
                "number," + COUNTRY_AREA_CODE_FIELD, null);
        Map<String, String> countryToAreaCode = new HashMap<>(countries.length);
        for (DynamicObject country : countries) {
            String areaCode = country.getString(COUNTRY_AREA_CODE_FIELD);
            if (StringUtils.isNotEmpty(areaCode)) {
                countryToAreaCode.put(country.getString("number"), areaCode);
            }
        }
        return countryToAreaCode;
    }

    /**
     * The lookup key of a base data cell in the given format: "id" gives the id, "number" and
     * "name" the value of the property bdFieldMainPropName names for them, and "number_name" both
     * joined with the "$bdSplit" separator (default "##").
     */
    public static Object getPutWhereKey(JSONObject valueJson, String baseDataFormat, Map<String, Object> bdFieldMainPropName) {
        if (valueJson == null) {
            return null;
        }
        if ("id".equalsIgnoreCase(baseDataFormat)) {
            return valueJson.get("id");
        }
        String numberProp = bdFieldMainPropName == null ? "number" : String.valueOf(bdFieldMainPropName.get("number"));
        String nameProp = bdFieldMainPropName == null ? "name" : String.valueOf(bdFieldMainPropName.get("name"));
        if ("number_name".equalsIgnoreCase(baseDataFormat)) {
            String split = valueJson.getString("$bdSplit") == null ? "##" : valueJson.getString("$bdSplit");
            return valueJson.getString(numberProp) + split + valueJson.getString(nameProp);
        }
        if ("name".equalsIgnoreCase(baseDataFormat)) {
            return valueJson.get(nameProp);
        }
        return valueJson.get(numberProp);
    }
}
