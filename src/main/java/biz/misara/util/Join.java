package biz.misara.util;

import java.util.List;
import java.util.stream.Collectors;

public class Join {

    /**
     * The string form of each element, with the separator between them.
     */
    public static String joinWith(List items, String separator) {
        return (String) items.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
