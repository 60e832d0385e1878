/*
 * Holds a native action id and whether it fires only in the foreground; used for global key
 * mappings.
 */
package app.input;

public class KeyAction {
    public Integer action;
    public boolean onlyInForeground;

    public KeyAction(Integer action, boolean onlyInForeground) {
        this.action = action;
        this.onlyInForeground = onlyInForeground;
    }

    public String toString() {
        return KeyAction.class.getSimpleName() + "{action=" + this.action + ", onlyInForeground=" + this.onlyInForeground + '}';
    }
}
