/*
 * Pairs a target native action name with the content types getSearchAction accepts for it.
 */
package app.input;

import java.util.Set;

public class SearchTarget {
    public final String actionName;
    public final Set allowedTypes;

    public SearchTarget(String actionName, Set allowedTypes) {
        this.actionName = actionName;
        this.allowedTypes = allowedTypes;
    }
}
