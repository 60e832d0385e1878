package bridges;

import app.input.NativeActionPackage;

/**
 * Bridges remote keys and intents to JS: registers NativeActionsModule (NativeActionPackage).
 */
public class BridgesReactPackage extends NativeActionPackage {
}
