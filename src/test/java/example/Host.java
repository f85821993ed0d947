package example;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import org.robolectric.Robolectric;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host app's part: one page, the modules loaded into it by class name (a plain Java
 * class is made with the page as its context), their methods called with JSON arguments, every
 * callback and return value printed (and kept in printed).
 */
public class Host {
    public final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Object> modules = new HashMap<>();
    private final ExecutorService jsThread = Executors.newSingleThreadExecutor();

    public void print(String line) {
        System.out.println(line);
        printed.add(line);
    }

    /** Runs one script line. */
    public void run(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        print("> " + line);
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "set":
                System.setProperty(words[1], words.length > 2 ? words[2] : "");
                break;
            case "sleep":
                sleep(Long.parseLong(words[1]));
                break;
            default:
                call(words[0], words[1], words.length > 2 ? words[2] : "[]");
        }
    }

    /** The page's instance of the class, made on first use as the host makes it. */
    public Object module(String className) throws Exception {
        Object module = modules.get(className);
        if (module == null) {
            Class<?> type = Class.forName(className);
            try {
                module = type.getConstructor(android.content.Context.class).newInstance(page);
            } catch (NoSuchMethodException e) {
                module = type.getConstructor().newInstance();
            }
            if (module instanceof UniModule) {
                ((UniModule) module).mUniSDKInstance = new UniSDKInstance(page);
            } else if (module instanceof WXModule) {
                WXEnvironment.sApplication = page.getApplication();
                ((WXModule) module).mWXSDKInstance = new WXSDKInstance(page);
            }
            modules.put(className, module);
        }
        return module;
    }

    /** Calls the JS method; the JSON arguments fill the parameters that are not callbacks. */
    public Object call(String className, String methodName, String jsonArgs) throws Exception {
        Object module = module(className);
        JSONArray args = JSON.parseArray(jsonArgs);
        Method method = find(module.getClass(), methodName, args.size());
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0, a = 0; i < types.length; i++) {
            values[i] = types[i].isInterface() ? callback(methodName, types[i]) : convert(args.get(a++), types[i]);
        }
        UniJSMethod uni = method.getAnnotation(UniJSMethod.class);
        JSMethod weex = method.getAnnotation(JSMethod.class);
        boolean uiThread = uni != null ? uni.uiThread() : weex != null && weex.uiThread();
        Object result;
        try {
            result = uiThread ? method.invoke(module, values) : onJsThread(() -> method.invoke(module, values));
        } catch (InvocationTargetException e) {
            print("exception " + e.getCause());
            return e.getCause();
        }
        if (method.getReturnType() != void.class) {
            print("return " + JSON.toJSONString(result));
        }
        return result;
    }

    /** Lets background threads and the main looper run for ms milliseconds. */
    public void sleep(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    private Object onJsThread(java.util.concurrent.Callable<Object> task) throws Exception {
        Future<Object> future = jsThread.submit(task);
        while (true) {
            try {
                return future.get(10, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (java.util.concurrent.ExecutionException e) {
                throw (Exception) e.getCause();
            }
        }
    }

    private static Method find(Class<?> type, String name, int jsonArgs) {
        boolean module = UniModule.class.isAssignableFrom(type) || WXModule.class.isAssignableFrom(type);
        for (Method method : type.getMethods()) {
            boolean exposed = method.isAnnotationPresent(UniJSMethod.class) || method.isAnnotationPresent(JSMethod.class);
            int plain = 0;
            for (Class<?> p : method.getParameterTypes()) {
                plain += p.isInterface() ? 0 : 1;
            }
            if (method.getName().equals(name) && (exposed || !module) && plain == jsonArgs) {
                return method;
            }
        }
        throw new IllegalArgumentException("no JS method " + name + " taking " + jsonArgs + " arguments in " + type.getName());
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == byte[].class && value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            byte[] bytes = new byte[array.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = array.getByteValue(i);
            }
            return bytes;
        }
        return JSON.parseObject(JSON.toJSONString(value), type);
    }

    /** A callback of the interface's type that prints each call with its values. */
    private Object callback(String methodName, Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : methodName + " callback";
            }
            print(methodName + " " + m.getName() + " " + (a == null ? "" : a.length == 1 ? JSON.toJSONString(a[0]) : JSON.toJSONString(a)));
            return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
