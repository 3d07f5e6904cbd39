// Stand-in (test classpath only) for JavaScript's side of React Native, whose engine and native
// bridge cannot run here. It hands the ReactApplicationContext a CatalystInstance whose
// device-event emitter records each emit(name, data), takes the native modules from the
// application's packages by name as React Native does, and gives promises that record how they end.
package rnhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class JsBridge {
    /** Each device event as {name, data}, in the order they were emitted. */
    public final List<Object[]> events = new CopyOnWriteArrayList<>();
    public final ReactApplicationContext context;
    private final Map<String, NativeModule> modules = new HashMap<>();

    // Answers every call of the stand-in's interfaces: emit records, getJSModule and other
    // interface-typed getters answer with a stand-in of that interface.
    private final InvocationHandler handler = (proxy, method, args) -> {
        if (method.getName().equals("emit")) {
            events.add(args);
            return null;
        }
        if (method.getName().equals("getJSModule")) {
            return standIn((Class<?>) args[0]);
        }
        if (method.getReturnType().isInterface()) {
            return standIn(method.getReturnType());
        }
        // Every other call does nothing and returns false or null, unlike a running React Native
        // instance.
        return method.getReturnType() == boolean.class ? false : null;
    };

    @SuppressWarnings("unchecked")
    public JsBridge(Application application) throws Exception {
        SoLoader.setInTestMode();
        context = new ReactApplicationContext(application);
        context.initializeWithInstance((CatalystInstance) standIn(CatalystInstance.class));
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        ReactNativeHost host = ((ReactApplication) application).getReactNativeHost();
        for (ReactPackage reactPackage : (List<ReactPackage>) getPackages.invoke(host)) {
            // React Native's own package makes its modules lazily; the others make theirs here.
            if (!(reactPackage instanceof BaseReactPackage)) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    modules.put(module.getName(), module);
                }
            }
        }
    }

    /** The module JavaScript reaches as NativeModules[name]. */
    @SuppressWarnings("unchecked")
    public <T> T module(String name) {
        return (T) modules.get(name);
    }

    /** Runs the main thread, where device events are emitted, until one is or the time is up. */
    public void awaitEvent(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; events.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A promise that adds "resolve [value]" or "reject [code, message]" to answers. */
    public static Promise promise(List<String> answers) {
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
                (proxy, method, args) -> {
                    answers.add(method.getName() + " " + Arrays.toString(args));
                    return null;
                });
    }

    private Object standIn(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
