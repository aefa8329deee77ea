package org.jalrenor.mc.common.util;

import java.time.format.DateTimeFormatter;
import java.util.Locale;

import lombok.experimental.UtilityClass;

@UtilityClass
public class DateUtils {

    /**
     * The date format of the licences API, e.g. "Jan 29, 2027" (English month names whatever the
     * default locale is).
     */
    public static final DateTimeFormatter LOCAL_DATE_FORMATTER = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US);
}
