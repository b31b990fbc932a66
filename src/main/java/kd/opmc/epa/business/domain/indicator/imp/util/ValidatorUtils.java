/*
 * Format checks of the import's data validators. getControlsFromContains walks a form's control
 * tree and sorts the field controls into telephone, e-mail, date-range and time-range fields.
 * checkTelFormat and checkEmailFormat add a message to the error list for a malformed value.
 * formatValidate checks one cell against its property's type (number, date or time) and, where
 * the marks map holds a pattern for the field, against that pattern; a valid number or date is
 * written back into the row as BigDecimal or Timestamp, so the range checks after it compare
 * typed values.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.EmailEdit;
import kd.bos.form.field.TelephoneEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.metadata.form.ControlAp;

public class ValidatorUtils {

    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    /**
     * An optional "+<area code>-" prefix followed by 5 to 20 digits, which may be grouped with
     * "-" or spaces.
     */
    private static final Pattern TEL_PATTERN = Pattern.compile("^(\\+(\\d{1,6})-)?(\\d[\\d -]{3,22}\\d)$");

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd"};

    private ValidatorUtils() {
    }

    /**
     * Containers are walked into; a control counts only when fieldApMap knows it as a field.
     * Date and time ranges are kept as start field key to end field key.
     */
    public static void getControlsFromContains(List<Control> contains, List<String> telephoneControls,
            List<String> emailControls, Map<String, String> dateRangeControls, Map<String, String> timeRangeControls,
            Map<String, ControlAp<?>> fieldApMap, Map<String, String> marks) {
        if (contains == null) {
            return;
        }
        for (Control control : contains) {
            if (control instanceof Container) {
                getControlsFromContains(((Container) control).getItems(), telephoneControls, emailControls,
                        dateRangeControls, timeRangeControls, fieldApMap, marks);
                continue;
            }
            if (fieldApMap == null || !fieldApMap.containsKey(control.getKey())) {
                continue;
            }
            if (control instanceof TelephoneEdit) {
                telephoneControls.add(control.getKey());
            } else if (control instanceof EmailEdit) {
                emailControls.add(control.getKey());
            } else if (control instanceof DateRangeEdit) {
                DateRangeEdit rangeEdit = (DateRangeEdit) control;
                dateRangeControls.put(rangeEdit.getStartDateFieldKey(), rangeEdit.getEndDateFieldKey());
            } else if (control instanceof TimeRangeEdit) {
                TimeRangeEdit rangeEdit = (TimeRangeEdit) control;
                timeRangeControls.put(rangeEdit.getStartTimeFieldKey(), rangeEdit.getEndTimeFieldKey());
            }
        }
    }

    /**
     * A "+<area code>-" prefix must name an area code of a known country when countries are
     * given.
     */
    public static void checkTelFormat(String value, List<String> errors, Map<String, String> countryToAreaCode) {
        if (value == null) {
            return;
        }
        java.util.regex.Matcher matcher = TEL_PATTERN.matcher(value.trim());
        if (!matcher.matches()) {
            errors.add(ResManager.loadKDString("电话号码“%s”格式不正确。", "ValidatorUtils_0", "opmc-epa-business")
                    .replace("%s", value));
            return;
        }
        String areaCode = matcher.group(2);
        if (areaCode != null && countryToAreaCode != null && !countryToAreaCode.isEmpty()
                && !countryToAreaCode.containsValue(areaCode)) {
            errors.add(ResManager.loadKDString("电话号码“%s”的国家或地区区号不存在。", "ValidatorUtils_1", "opmc-epa-business")
                    .replace("%s", value));
        }
    }

    public static void checkEmailFormat(String value, List<String> errors) {
        if (value == null) {
            return;
        }
        if (!EMAIL_PATTERN.matcher(value.trim()).matches()) {
            errors.add(ResManager.loadKDString("邮箱“%s”格式不正确。", "ValidatorUtils_2", "opmc-epa-business")
                    .replace("%s", value));
        }
    }

    /**
     * Numbers must parse as decimals and dates as one of the accepted date patterns; valid values
     * replace the cell text in data. A pattern in marks under the field name must match the text.
     */
    public static void formatValidate(JSONObject data, List<String> errors, IDataEntityProperty property,
            Map<String, String> marks) {
        String name = property.getName();
        Object value = data.get(name);
        if (value == null) {
            return;
        }
        if (property instanceof DecimalProp) {
            if (value instanceof BigDecimal) {
                return;
            }
            try {
                data.put(name, new BigDecimal(value.toString().trim()));
            } catch (NumberFormatException e) {
                errors.add(ResManager.loadKDString("不是有效的数值。", "ValidatorUtils_3", "opmc-epa-business"));
            }
            return;
        }
        if (property instanceof DateTimeProp) {
            if (value instanceof Timestamp) {
                return;
            }
            Date date = value instanceof Date ? (Date) value : parseDate(value.toString().trim());
            if (date == null) {
                errors.add(ResManager.loadKDString("不是有效的日期。", "ValidatorUtils_4", "opmc-epa-business"));
            } else {
                data.put(name, new Timestamp(date.getTime()));
            }
            return;
        }
        String mark = marks == null ? null : marks.get(name);
        if (mark != null && !mark.isEmpty() && !Pattern.matches(mark, value.toString())) {
            errors.add(ResManager.loadKDString("不符合字段的格式要求。", "ValidatorUtils_5", "opmc-epa-business"));
        }
    }

    private static Date parseDate(String text) {
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
            // try the next pattern
        }
        return null;
    }
}
