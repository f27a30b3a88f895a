/*
 * Search modes; orDefault maps null to NORMAL.
 */
package app.utils;

public enum SearchMode {
    NORMAL,
    FOR_SEARCH,
    ;

    public static SearchMode orDefault(SearchMode searchMode) {
        return searchMode != null ? searchMode : SearchMode.NORMAL;
    }

}
