/*
 * A map from one key to a list of values, kept in insertion order. The indicator import hands the
 * sheets of an uploaded workbook to TemplateValidator this way: sheet name to its rows.
 */
package kd.opmc.epa.common.utils.spring;

import java.util.LinkedHashMap;
import java.util.List;

public class MultiValueMap<K, V> extends LinkedHashMap<K, List<V>> {

    private static final long serialVersionUID = 1L;
}
