package jsside;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Stands in for the app's JavaScript side (the JS bundle on Hermes) under Robolectric. React
 * Native's own ReactInstanceManager builds the React context with the real packages, modules and
 * view managers; the shadows of this package replace only the native runtime. Like JS, JsSide
 * reads module constants, calls @ReactMethods (on the native modules thread, with a Promise when
 * the method takes one), creates views through their view managers with props and sends them
 * commands. It records every call into JS (device events, view events, callbacks).
 * Values going in and out are plain Java: numbers are Doubles, maps are Maps, arrays are Lists.
 */
public final class JsSide {
    private static final long TIMEOUT_MS = 20_000;

    /** One call into JS: module.method(args). */
    public static final class Call {
        public final String module;
        public final String method;
        public final List<Object> args;

        Call(String module, String method, List<Object> args) {
            this.module = module;
            this.method = method;
            this.args = args;
        }

        public String toString() {
            return module + "." + method + args;
        }
    }

    /** The Promise that JS hands to a @ReactMethod; JS learns its result through two callbacks. */
    public final class Promise {
        private final int resolveId;

        Promise(int resolveId) {
            this.resolveId = resolveId;
        }

        public boolean isSettled() {
            return bridge.callbacks.containsKey(resolveId) || bridge.callbacks.containsKey(resolveId + 1);
        }

        public boolean isResolved() {
            return bridge.callbacks.containsKey(resolveId);
        }

        /** The resolved value (null when resolved without one). */
        public Object value() {
            List<Object> args = bridge.callbacks.get(resolveId);
            if (args == null) {
                throw new AssertionError("promise not resolved: " + this);
            }
            return args.isEmpty() ? null : args.get(0);
        }

        /** The rejection: {code, message, userInfo, nativeStackAndroid}. */
        @SuppressWarnings("unchecked")
        public Map<String, Object> error() {
            List<Object> args = bridge.callbacks.get(resolveId + 1);
            if (args == null) {
                throw new AssertionError("promise not rejected: " + this);
            }
            return (Map<String, Object>) args.get(0);
        }

        public String code() {
            return (String) error().get("code");
        }

        public String message() {
            return (String) error().get("message");
        }

        /** Idles until the module settles the promise. */
        public Promise await() {
            idleUntil(this::isSettled);
            return this;
        }

        public String toString() {
            return isResolved() ? "resolved " + value() : isSettled() ? "rejected " + error() : "pending";
        }
    }

    private final ReactInstanceManager manager;
    private final ReactContext context;
    private final ShadowCatalystInstanceImpl bridge;
    private final Map<View, ViewManager> viewManagers = new IdentityHashMap<>();
    private int nextCallbackId = 1;

    private JsSide(ReactInstanceManager manager) {
        this.manager = manager;
        this.context = manager.getCurrentReactContext();
        this.bridge = Shadow.extract(context.getCatalystInstance());
    }

    /** Builds the React context from these packages, with a host set up as the app's own. */
    public static JsSide start(ReactPackage... packages) {
        return start(new DefaultReactNativeHost(RuntimeEnvironment.getApplication()) {
            @Override
            protected List<ReactPackage> getPackages() {
                return Arrays.asList(packages);
            }

            @Override
            public boolean getUseDeveloperSupport() {
                return false;
            }

            @Override
            protected Boolean isHermesEnabled() {
                return true;
            }
        });
    }

    /** Builds the host's React context (unless it is being built) and waits for it. */
    public static JsSide start(ReactNativeHost host) {
        ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failure.set(e));
        try {
            ReactInstanceManager manager = host.getReactInstanceManager();
            if (!manager.hasStartedCreatingInitialContext()) {
                manager.createReactContextInBackground();
            }
            idleUntil(() -> {
                if (failure.get() != null) {
                    throw new AssertionError("React context creation failed", failure.get());
                }
                return manager.getCurrentReactContext() != null;
            });
            return new JsSide(manager);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    public ReactInstanceManager manager() {
        return manager;
    }

    public ReactContext context() {
        return context;
    }

    /** The JS bundle the bridge was asked to load. */
    public String bundleUrl() {
        return bridge.bundleUrl;
    }

    /** Makes the activity the host's current one, as ReactActivity does on resume. */
    public void resume(Activity activity) {
        manager.onHostResume(activity);
        idle();
    }

    /** Every call into JS so far, in order. */
    public List<Call> calls() {
        return new ArrayList<>(bridge.calls);
    }

    /** Forgets the calls into JS recorded so far. */
    public void clear() {
        bridge.calls.clear();
    }

    /** Payloads of RCTDeviceEventEmitter.emit(name, payload), in order. */
    public List<Object> events(String name) {
        return bridge.calls.stream()
                .filter(c -> c.module.equals("RCTDeviceEventEmitter") && c.method.equals("emit") && name.equals(c.args.get(0)))
                .map(c -> c.args.size() > 1 ? c.args.get(1) : null)
                .collect(Collectors.toList());
    }

    /** Payloads of the view events RCTEventEmitter.receiveEvent(viewTag, name, payload), in order. */
    public List<Object> viewEvents(int viewTag, String name) {
        return bridge.calls.stream()
                .filter(c -> c.module.equals("RCTEventEmitter") && c.method.equals("receiveEvent")
                        && ((Number) c.args.get(0)).intValue() == viewTag && name.equals(c.args.get(1)))
                .map(c -> c.args.get(2))
                .collect(Collectors.toList());
    }

    /** The constants JS reads as NativeModules[module]. */
    public Map<String, Object> constants(String module) {
        Object constants = invoke(wrapper(module), "getConstants");
        return constants == null ? new LinkedHashMap<>() : ((ReadableNativeMap) constants).toHashMap();
    }

    /**
     * Calls NativeModules[module][method](args...) as JS does: on the native modules thread,
     * arguments passed through the bridge. Returns the Promise if the method takes one, else null.
     */
    public Promise call(String module, String method, Object... args) {
        Object wrapper = wrapper(module);
        List<?> descriptors = (List<?>) invoke(wrapper, "getMethodDescriptors");
        int methodId = -1;
        for (int i = 0; i < descriptors.size() && methodId < 0; i++) {
            methodId = method.equals(field(descriptors.get(i), "name")) ? i : -1;
        }
        if (methodId < 0) {
            throw new IllegalArgumentException("no @ReactMethod " + module + "." + method);
        }
        List<Object> jsArgs = new ArrayList<>(Arrays.asList(args));
        Promise promise = null;
        if ("promise".equals(field(descriptors.get(methodId), "type"))) {
            promise = new Promise(nextCallbackId);
            jsArgs.add(nextCallbackId++);
            jsArgs.add(nextCallbackId++);
        }
        Object nativeArgs = toNative(jsArgs);
        int id = methodId;
        onThread(context::runOnNativeModulesQueueThread, () -> invoke(wrapper, "invoke", id, nativeArgs));
        idle();
        return promise;
    }

    /** Creates a view as React Native's UI manager does when JS renders it. */
    @SuppressWarnings("unchecked")
    public <T extends View> T createView(String viewManagerName, int tag, Map<String, ?> props) {
        UIManagerModule uiManager = context.getNativeModule(UIManagerModule.class);
        ViewManager viewManager = uiManager.getViewManagerRegistry_DO_NOT_USE().get(viewManagerName);
        Activity activity = context.getCurrentActivity();
        ThemedReactContext themed = new ThemedReactContext((ReactApplicationContext) context,
                activity != null ? activity : context);
        View view = viewManager.createView(tag, themed, props == null ? null : diffMap(props), null, null);
        viewManagers.put(view, viewManager);
        idle();
        return (T) view;
    }

    /** Sets props on a view created by createView, as a JS re-render does. */
    @SuppressWarnings("unchecked")
    public void setProps(View view, Map<String, ?> props) {
        viewManagers.get(view).updateProperties(view, diffMap(props));
        idle();
    }

    /** JS unmounts a view created by createView: it leaves its parent, then its view manager drops it. */
    @SuppressWarnings("unchecked")
    public void dropView(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        viewManagers.remove(view).onDropViewInstance(view);
        idle();
    }

    /** UIManager.dispatchViewManagerCommand: a number calls receiveCommand(int), a String receiveCommand(String). */
    @SuppressWarnings("unchecked")
    public void command(View view, Object commandId, Object... args) {
        ReadableNativeArray nativeArgs = (ReadableNativeArray) toNative(Arrays.asList(args));
        if (commandId instanceof Number) {
            viewManagers.get(view).receiveCommand(view, ((Number) commandId).intValue(), nativeArgs);
        } else {
            viewManagers.get(view).receiveCommand(view, (String) commandId, nativeArgs);
        }
        idle();
    }

    /**
     * Runs what is due on the main looper and lets three frames (16 ms each) pass, each followed
     * by what React Native queued on its JS thread (view events go to JS from there).
     */
    public void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            onThread(context::runOnJSQueueThread, () -> { });
        }
    }

    /** Idles frame by frame, giving background threads time too, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A map of key, value, key, value... (e.g. props). */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static ReactStylesDiffMap diffMap(Map<String, ?> props) {
        return new ReactStylesDiffMap((ReadableNativeMap) toNative(props));
    }

    /** A plain Java value as the bridge carries it from JS: every number a Double. */
    private static Object toNative(Object value) {
        if (value instanceof Map) {
            WritableNativeMap map = new WritableNativeMap();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                ((ShadowNativeMap) Shadow.extract(map)).values.put((String) e.getKey(), toNative(e.getValue()));
            }
            return map;
        } else if (value instanceof List) {
            WritableNativeArray array = new WritableNativeArray();
            for (Object element : (List<?>) value) {
                ((ShadowNativeArray) Shadow.extract(array)).values.add(toNative(element));
            }
            return array;
        }
        return value instanceof Number ? (Object) ((Number) value).doubleValue() : value;
    }

    private Object wrapper(String module) {
        for (Object wrapper : bridge.javaModules) {
            if (module.equals(invoke(wrapper, "getName"))) {
                return wrapper;
            }
        }
        throw new IllegalArgumentException("no native module " + module);
    }

    /** Runs the task on one of React Native's threads, idling the main looper until it is done. */
    private static void onThread(Consumer<Runnable> thread, Runnable task) {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        thread.accept(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                failure.set(e);
            } finally {
                done.countDown();
            }
        });
        idleUntil(() -> done.getCount() == 0);
        Throwable e = failure.get();
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        } else if (e != null) {
            throw new AssertionError(e);
        }
    }

    // JavaModuleWrapper and its MethodDescriptor are package-private in React Native.
    private static Object invoke(Object target, String name, Object... args) {
        try {
            for (Method method : target.getClass().getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
            throw new IllegalArgumentException("no method " + name);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object field(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
