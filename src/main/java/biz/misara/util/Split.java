package biz.misara.util;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class Split {

    /**
     * Splits on the separator taken literally; "a@b" on "@" gives [a, b], "a" gives [a].
     */
    public static List splitOn(String text, String separator) {
        return Arrays.asList(text.split(Pattern.quote(separator)));
    }
}
