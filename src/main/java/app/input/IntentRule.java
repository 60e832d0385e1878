/*
 * Describes one intent-to-action rule and tests Intents against it. Every non-null criterion among
 * data, action, categories and extras must hold, and a null criterion is not checked.
 * NativeActionMapper builds these rules from rcu-mapping.json and returns nativeAction for the
 * first rule that matches.
 */
package app.input;

import android.content.Intent;
import android.os.BaseBundle;
import android.util.Pair;

import java.util.List;
import java.util.Set;

public class IntentRule {
    private final String action;
    private final String data;
    private final Set categories;
    public final int nativeAction;
    public final boolean onlyInForeground;
    // Pairs of extra key and expected String value
    private final List extras;

    public IntentRule(int nativeAction, boolean onlyInForeground, String action, String data, List extras, Set categories) {
        this.nativeAction = nativeAction;
        this.onlyInForeground = onlyInForeground;
        this.action = action;
        this.data = data;
        this.extras = extras;
        this.categories = categories;
    }

    /**
     * Data is compared with the full data URI string, so only that exact URI matches. Categories
     * pass when the intent has every required one, and extra categories are allowed: rule {A}
     * matches {A, B}. Each extra must be a String equal to the expected value; a missing or
     * non-String extra gives null from getString and fails the rule.
     */
    public boolean matches(Intent intent) {
        if(this.data != null) {
            String dataString = intent.getDataString();
            if(!this.data.equals(dataString)) {
                return false;
            }
        }
        if(this.action != null) {
            String intentAction = intent.getAction();
            if(!this.action.equals(intentAction)) {
                return false;
            }
        }
        if(this.categories != null) {
            Set<String> intentCategories = intent.getCategories();
            if(intentCategories == null) {
                return false;
            }
            if(!intentCategories.containsAll(this.categories)) {
                return false;
            }
        }
        if(this.extras != null) {
            BaseBundle bundle = intent.getExtras();
            if(bundle == null) {
                return false;
            }
            for(Pair pair : (List<Pair>) this.extras) {
                String value = bundle.getString((String) pair.first);
                if(!((String) pair.second).equals(value)) {
                    return false;
                }
            }
        }
        return true;
    }

    public String toString() {
        return IntentRule.class.getSimpleName() + "{action='" + this.action + '\'' + ", data='" + this.data + '\'' + ", extras=" + this.extras + ", categories=" + this.categories + ", nativeAction=" + this.nativeAction + ", onlyInForeground=" + this.onlyInForeground + '}';
    }
}
