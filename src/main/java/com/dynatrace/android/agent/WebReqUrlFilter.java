package com.dynatrace.android.agent;

import java.util.regex.Pattern;

/*
 * Class for representing a custom URL filter.
 */

public class WebReqUrlFilter {

    /**
     * Each constant is matched case-insensitively against its user value in configuration text.
     */
    public enum FilterType {
        ALL("all"),
        SERVER("server"),
        FILE("file"),
        SERVER_PLUS_FILE("server+file"),
        NONE("none");

        private String userValue;

        /*
         * Constructor
         */
        FilterType(String userValue) {
            this.userValue = userValue;
        }

        /*
         * User value filter types. Returns null if no matching value is found.
         */
        public static FilterType parseFilterType(String userValue) {
            FilterType filterType = null;

            for (FilterType type : FilterType.values()) {
                if (type.userValue.equalsIgnoreCase(userValue)) {
                    filterType = type;
                    break;
                }
            }

            return filterType;
        }
    }

    private FilterType filterType;

    private Pattern pattern;

    /*
     * Constructor
     */
    public WebReqUrlFilter(FilterType filterType, Pattern pattern) {
        this.filterType = filterType;
        this.pattern = pattern;
    }

    /*
     * Returns the filter type
     */
    public FilterType getFilterType() {
        return filterType;
    }

    /*
     * Returns the pattern
     */
    public Pattern getPattern() {
        return pattern;
    }
}
