/*
 * Common helpers of the import: legal sheet names, printable stack traces, column letters, the
 * entity number kept in the first cell of a template sheet, and a plug-in free view of an entity's
 * form whose controls the validators inspect.
 */
package kd.opmc.epa.business.domain.indicator.imp.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.opmc.epa.business.domain.indicator.imp.constant.IndConstant;

public class CommonUtil {

    /**
     * Longest sheet name Excel accepts.
     */
    private static final int MAX_SHEET_NAME_LENGTH = 31;

    /**
     * Suffix of the hidden dropdown sheet that import templates add next to each sheet.
     */
    private static final String DROPDOWN_SHEET_SUFFIX = "DDM";

    private CommonUtil() {
    }

    /**
     * Replaces the characters Excel forbids in sheet names ([ ] : * ? / \) by "_" and cuts the
     * name to 31 characters; for an import template ("IMPT") three characters are kept free for
     * the "DDM" suffix of its dropdown sheet.
     */
    public static String getLegalSheetName(String name, String tmpltype) {
        String legal = name == null ? "" : name.replaceAll("[\\[\\]:*?/\\\\]", "_");
        int max = "IMPT".equals(tmpltype) ? MAX_SHEET_NAME_LENGTH - DROPDOWN_SHEET_SUFFIX.length()
                : MAX_SHEET_NAME_LENGTH;
        return legal.length() > max ? legal.substring(0, max) : legal;
    }

    /**
     * The stack trace of the throwable as text.
     */
    public static String formatException(Throwable throwable) throws IOException {
        try (StringWriter writer = new StringWriter(); PrintWriter printer = new PrintWriter(writer)) {
            throwable.printStackTrace(printer);
            printer.flush();
            return writer.toString();
        }
    }

    /**
     * One-based column number to column letters: 1 gives A, 26 gives Z, 28 gives AB.
     */
    public static String tranDecimalToBase26(int number) {
        StringBuilder letters = new StringBuilder();
        int rest = number;
        while (rest > 0) {
            int remainder = (rest - 1) % 26;
            letters.append((char) ('A' + remainder));
            rest = (rest - 1) / 26;
        }
        return letters.reverse().toString();
    }

    /**
     * The entity number of an entity cell "<area name>#<entity number>": the text after the last
     * "#", or the whole text when it has none. Null stays null.
     */
    public static String getSplitValue(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        int split = value.lastIndexOf(IndConstant.ENTITY_SPLIT);
        return split < 0 ? value.trim() : value.substring(split + 1).trim();
    }

    /**
     * Opens the entity's form without plug-ins and returns its view.
     */
    public static IFormView createEntityFormView(String entityName) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entityName);
        return SessionManager.getCurrent().createView(parameter);
    }
}
