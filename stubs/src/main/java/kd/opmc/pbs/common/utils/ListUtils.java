// Small working replacement of a sibling module: list helpers.
package kd.opmc.pbs.common.utils;

import java.util.List;
import java.util.function.Consumer;

public class ListUtils {

    /** Hands the list to the action in consecutive parts of at most size elements. */
    public static <T> void excute(List<T> list, int size, Consumer<List<T>> action) {
        for (int from = 0; from < list.size(); from += size) {
            action.accept(list.subList(from, Math.min(from + size, list.size())));
        }
    }
}
