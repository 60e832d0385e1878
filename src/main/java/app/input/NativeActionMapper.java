/*
 * Translates remote-control key codes, incoming intents and search requests into integer native
 * action ids. parseConfigs must run first. It loads name-to-id pairs from
 * config/NativeActions.json into actionIds and maps the built-in key names through them. It then
 * reads rcu-mapping.json for keysMapping, globalKeysMapping and intentsMapping, resolving each
 * action name through actionIds. One shared instance holds this state for the lookup methods, and
 * any name unknown to actionIds is logged and skipped rather than stored.
 */
package app.input;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;

import app.util.AssetReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeActionMapper {
    private static final String TAG = "d";

    /**
     * Built-in key codes and their action names. Centre, space and enter all mean Ok.
     * These entries are resolved before rcu-mapping.json is read, so keysMapping can overwrite
     * them.
     */
    private final Map keyCodeNames = new HashMap() {
        {
            this.put(KeyEvent.KEYCODE_BACK, "Back");
            this.put(KeyEvent.KEYCODE_DPAD_UP, "Up");
            this.put(KeyEvent.KEYCODE_DPAD_DOWN, "Down");
            this.put(KeyEvent.KEYCODE_DPAD_LEFT, "Left");
            this.put(KeyEvent.KEYCODE_DPAD_RIGHT, "Right");
            this.put(KeyEvent.KEYCODE_DPAD_CENTER, "Ok");
            this.put(KeyEvent.KEYCODE_SPACE, "Ok");
            this.put(KeyEvent.KEYCODE_ENTER, "Ok");
        }
    };

    /**
     * Maps a search action name to its target native action and allowed content types; filled in
     * the constructor and read only by getSearchAction.
     */
    private final Map searchTargets;

    private static NativeActionMapper instance;

    /**
     * Key code to action id for ordinary keys; parseConfigs replaces it wholesale before
     * keysMapping entries are added.
     */
    private Map rcuKeyActions = new HashMap();
    /**
     * Key code to KeyAction for keys from globalKeysMapping, which carry a foreground-only flag.
     */
    private final Map globalKeyActions = new HashMap();
    /**
     * Rules in file order; getIntentAction stops at the first match, so order decides priority.
     */
    private final List intentRules = new ArrayList();

    /**
     * Action name to native id from NativeActions.json. It stays empty if that file is missing or
     * fails to parse, which leaves rcuKeyActions, globalKeyActions and intentRules empty too.
     */
    private Map actionIds = new HashMap();
    /**
     * Set at the start of parseConfigs, so a second call is ignored even if the first one could
     * not read its files.
     */
    public boolean initialized;

    private NativeActionMapper() {
        this.searchTargets = new HashMap() {
            {
                this.put("openDetails", new SearchTarget("OpenMediaDetails", new HashSet() {
                    {
                        this.add("Title");
                        this.add("Event");
                        this.add("Recording");
                        this.add("Series");
                    }
                }));
                this.put("startPlayback", new SearchTarget("StartPlayback", new HashSet() {
                    {
                        this.add("Channel");
                    }
                }));
            }
        };
    }

    /**
     * Turns a key-to-action-name map into key-to-id by looking each name up in actionIds, dropping
     * names without an id. With actionIds {Ok: 7}, the built-ins map centre, space and enter to 7
     * and leave out the arrow and back keys.
     */
    private Map remapKeys(Map settings) {
        Map mappedActions = new HashMap();
        for (Object o : settings.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Integer action = (Integer) actionIds.get(entry.getValue());
            if (action == null) {
                continue;
            }
            mappedActions.put(entry.getKey(), action);
        }
        return mappedActions;
    }

    /**
     * Creates the shared instance lazily, checking again under the class lock so concurrent first
     * callers get the same object.
     */
    public static NativeActionMapper getInstance() {
        if (instance == null) {
            synchronized (NativeActionMapper.class) {
                if (instance == null) {
                    instance = new NativeActionMapper();
                }
            }
        }
        return instance;
    }

    /**
     * Reads globalKeysMapping, whose keys are KeyEvent names and whose values are objects with
     * action and an optional onlyInForeground (default false). Entries with an unknown key name, a
     * non-object value, an empty action or an action missing from actionIds are logged and
     * skipped.
     */
    private void parseGlobalKeys(JSONObject settings) {
        String actionName;
        Integer nativeCode;
        JSONObject globalkeysObj = settings.optJSONObject("globalKeysMapping");

        if (globalkeysObj == null) {
            return;
        }

        Iterator keys = globalkeysObj.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            int code = KeyEvent.keyCodeFromString(key);

            // keyCodeFromString yields 0, KEYCODE_UNKNOWN, for a name it does not recognise.
            if (code == 0) {
                Log.w(TAG, "rcu global key action not configured properly: " + key);
            } else {
                JSONObject keyConfig = globalkeysObj.optJSONObject(key);
                if (keyConfig == null) {
                    Log.w(TAG, "rcu global key action not configured properly: " + key);
                } else {
                    actionName = keyConfig.optString("action");
                    if (actionName.isEmpty()) {
                        Log.w(TAG, "rcu global key action not configured properly: " + key + ":" + keyConfig);
                    } else {
                        boolean onlyInForeground = keyConfig.optBoolean("onlyInForeground", false);
                        nativeCode = (Integer) actionIds.get(actionName);
                        if (nativeCode == null) {
                            Log.w(TAG, "rcu global key action not supported: " + actionName);
                        } else {
                            globalKeyActions.put(code, new KeyAction(nativeCode, onlyInForeground));
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the non-empty strings of the categories array. An absent array, or one with no
     * usable entry, yields null, which IntentRule treats as no category requirement.
     */
    private Set parseCategories(JSONObject intentSettings) {
        JSONArray categoryjson = intentSettings.optJSONArray("categories");
        if (categoryjson == null) {
            return null;
        }

        HashSet list = new HashSet();
        for (int i = 0; i < categoryjson.length(); ++i) {
            String category = categoryjson.optString(i);
            if (category.isEmpty()) {
                Log.w(TAG, "intent categories not configured properly: " + categoryjson);
            } else {
                list.add(category);
            }
        }
        if (list.size() > 0) {
            return list;
        }
        return null;
    }

    /**
     * Reads extras as an array of [key, value] arrays into String pairs. Elements that are not
     * arrays, have fewer than two items, or have an empty key or value are logged and skipped, and
     * items past the second are ignored. Returns null when nothing usable remains, so the rule
     * does not check extras.
     */
    private List parseExtras(JSONObject intentSettings) {
        JSONArray extras = intentSettings.optJSONArray("extras");
        if (extras == null) {
            return null;
        }

        ArrayList list = new ArrayList();
        for (int i = 0; i < extras.length(); ++i) {
            String value;
            JSONArray pair = extras.optJSONArray(i);
            if (pair == null || pair.length() < 2) {
                Log.w(TAG, "intent extras not configured properly: " + extras);
            } else {
                String key = pair.optString(0);
                if (key.isEmpty()) {
                    Log.w(TAG, "intent extras not configured properly: " + extras);
                } else {
                    value = pair.optString(1);
                    if (value.isEmpty()) {
                        Log.w(TAG, "intent extras not configured properly: " + extras);
                    } else {
                        Pair extraPair = Pair.create(key, value);
                        list.add(extraPair);
                    }
                }
            }
        }
        if (list.size() > 0) {
            return list;
        }
        return null;
    }

    /**
     * Builds a rule from an entry shaped {action, onlyInForeground, intent: {action, data, extras,
     * categories}}. The outer action must name an id in actionIds, or null is returned. An empty
     * intent action or data becomes null, so matches skips that check.
     */
    private IntentRule parseIntentRule(JSONObject intentRule) {
        String action;
        JSONObject intentSettings = intentRule.optJSONObject("intent");
        if (intentSettings == null) {
            return null;
        }
        action = intentRule.optString("action");
        if (action.isEmpty()) {
            return null;
        }
        boolean onlyInForeground = intentRule.optBoolean("onlyInForeground", false);
        Integer actionId = (Integer) actionIds.get(action);
        if (actionId == null) {
            Log.w(TAG, "intent action not supported: " + action);
            return null;
        }

        String intentAction = intentSettings.optString("action");
        if (intentAction.isEmpty()) {
            intentAction = null;
        }

        String intentData = intentSettings.optString("data");
        if (intentData.isEmpty()) {
            intentData = null;
        }

        IntentRule rule = new IntentRule(actionId, onlyInForeground, intentAction, intentData, parseExtras(intentSettings), parseCategories(intentSettings));
        return rule;
    }

    /**
     * Adds rules in array order; non-object elements are skipped silently, and invalid rules are
     * skipped with a warning.
     */
    private void parseIntentsMapping(JSONObject settings) {
        JSONArray intentsArr = settings.optJSONArray("intentsMapping");
        if (intentsArr == null) {
            return;
        }
        for (int i = 0; i < intentsArr.length(); ++i) {
            JSONObject intentRule = intentsArr.optJSONObject(i);
            if (intentRule == null) {
                continue;
            }
            IntentRule rule = this.parseIntentRule(intentRule);
            if (rule == null) {
                Log.w(TAG, "intent not configured properly: " + intentRule);
                continue;
            }
            this.intentRules.add(rule);
        }
    }

    /**
     * Maps each KeyEvent name in keysMapping to the id of its action name, adding to or
     * overwriting the built-in entries. For example, {KEYCODE_MENU: "Menu"} stores the Menu id
     * under the menu key code when actionIds has Menu.
     */
    private void parseKeysMapping(JSONObject settings) {
        JSONObject mapping = settings.optJSONObject("keysMapping");
        if (mapping == null || this.actionIds.isEmpty()) {
            return;
        }
        Iterator ruleKeys = mapping.keys();
        while (ruleKeys.hasNext()) {
            Integer actionId;
            String ruleKey = (String) ruleKeys.next();
            int keyCode = KeyEvent.keyCodeFromString(ruleKey);
            if (keyCode == 0) {
                Log.w(TAG, "rcu key action not configured properly: " + ruleKey);
                continue;
            }
            String rule = mapping.optString(ruleKey);
            if (rule.isEmpty()) {
                Log.w(TAG, "rcu key action not configured properly: " + ruleKey);
                continue;
            }
            actionId = (Integer) this.actionIds.get(rule);
            if (actionId == null) {
                Log.w(TAG, "rcu key action not supported: " + rule);
                continue;
            }
            this.rcuKeyActions.put(keyCode, actionId);
        }
    }

    /**
     * The three sections are independent. A null settings object from a missing rcu-mapping.json
     * leaves only the built-in keys.
     */
    private void parseMappings(JSONObject settings) {
        if (settings == null) {
            return;
        }
        this.parseKeysMapping(settings);
        this.parseGlobalKeys(settings);
        this.parseIntentsMapping(settings);
    }

    /**
     * Reads every key of the object as an action name with an int id. getInt throws JSONException
     * on a value it cannot convert to int; parseConfigs then discards the whole map and keeps
     * actionIds unchanged.
     */
    private Map parseActionIds(JSONObject actionJson) throws JSONException {
        String action;
        Map actionMap;
        if (actionJson == null) {
            return null;
        }
        Iterator keys = actionJson.keys();
        actionMap = new HashMap();
        while (keys.hasNext()) {
            action = (String) keys.next();
            actionMap.put(action, actionJson.getInt(action));
        }
        return actionMap;
    }

    /**
     * In the foreground any configured global key fires; in the background only keys not marked
     * onlyInForeground fire. Unmapped keys give null.
     */
    public Integer getGlobalKeyAction(int keyCode, boolean foreground) {
        KeyAction keyAction = (KeyAction) this.globalKeyActions.get(keyCode);
        if (keyAction == null) {
            return null;
        }
        if (foreground) {
            return keyAction.action;
        }
        if (keyAction.onlyInForeground) {
            return null;
        }
        return keyAction.action;
    }

    /**
     * Only the first matching rule counts. If it is foreground-only and the app is in the
     * background, null is returned without trying later rules.
     */
    public Integer getIntentAction(Intent intent, boolean foreground) {
        for (IntentRule rule : (List<IntentRule>) intentRules) {
            if (!rule.matches(intent)) {
                continue;
            }
            if (rule.onlyInForeground && !foreground) {
                return null;
            }
            return rule.nativeAction;
        }

        return null;
    }

    public Integer getActionId(String action) {
        return (Integer) actionIds.get(action);
    }

    /**
     * For example, openDetails with type Series gives the OpenMediaDetails id. openDetails with
     * Channel, an unknown action, or a null argument falls back to OpenHome. The result is null if
     * the chosen name is absent from actionIds.
     */
    public Integer getSearchAction(String action, String type) {
        String nativeActionName;
        if (type != null && action != null) {
            SearchTarget target = (SearchTarget) this.searchTargets.get(action);
            if (target != null && target.allowedTypes.contains(type)) {
                nativeActionName = target.actionName;
            } else {
                Log.w(TAG, "getSearchAction: action: " + action + " not allowed for type: " + type);
                nativeActionName = "OpenHome";
            }
        } else {
            nativeActionName = "OpenHome";
        }
        return this.getActionId(nativeActionName);
    }

    /**
     * Null for keys with no mapping, including before parseConfigs has run.
     */
    public Integer getRcuKeyAction(int keyCode) {
        return (Integer) rcuKeyActions.get(keyCode);
    }

    /**
     * actionIds must be loaded before the built-in names and rcu-mapping.json are resolved against
     * it. Read and parse failures are logged, and parsing continues with whatever was loaded.
     */
    public void parseConfigs(Context context) {
        if (this.initialized) {
            Log.d(TAG, "already initialized");
            return;
        }
        this.initialized = true;

        JSONObject nativeActionsJson = null;
        JSONObject nativeActionsMappingJson = null;

        try {
            nativeActionsJson = AssetReader.readJson(context, "config/NativeActions.json");
        } catch (FileNotFoundException e) {
            Log.e(TAG, "config/NativeActions.json not found: " + e);
        } catch (IOException e) {
            Log.e(TAG, "config/NativeActions.json reading failed: " + e);
        }

        Log.d(TAG, "nativeActionsJson: " + (nativeActionsJson != null ? nativeActionsJson.toString() : "null"));

        try {
            Map parsedActionIds = this.parseActionIds(nativeActionsJson);
            if (parsedActionIds != null) {
                this.actionIds = parsedActionIds;
            }
        } catch (JSONException e) {
            Log.e(TAG, "config/NativeActions.json parsing failed: " + e);
        }

        // Built-ins replace the map before keysMapping is parsed, so file entries override them.
        this.rcuKeyActions = this.remapKeys(this.keyCodeNames);
        try {
            nativeActionsMappingJson = AssetReader.readJson(context, "rcu-mapping.json");
        } catch (FileNotFoundException e) {
            Log.e(TAG, "rcu-mapping.json not found");
        } catch (IOException e) {
            Log.e(TAG, "rcu-mapping.json reading failed: " + e);
        }

        Log.d(TAG, "nativeActionsMappingJson: " + (nativeActionsMappingJson != null ? nativeActionsMappingJson.toString() : "null"));

        this.parseMappings(nativeActionsMappingJson);
        Log.d(TAG, "rcuMapping: " + this.rcuKeyActions + ":" + this.globalKeyActions + ":" + this.intentRules);
    }

}
