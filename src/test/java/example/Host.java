/*
 * Plays the host app for plugin modules under Robolectric. A module is made once per class name
 * with the page as context, and cached, so later calls see its state. call maps JSON arguments
 * onto the plain parameters and passes printing proxies for the interface parameters. Methods not
 * marked uiThread run on one background thread while the main looper is kept idle. Activities the
 * modules start are built and pushed onto screens by launch. settle pops finished screens, hands
 * their results to the modules' onActivityResult, and prints the current screen's views. run turns
 * one script line into these calls.
 */
package example;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;

import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
 * The activities they start are launched, printed, clicked and closed.
 */
public class Host {
    /**
     * The plain activity that modules receive as context. launch reads the started activities
     * through its shadow.
     */
    public final Activity page = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Synchronized because callbacks may print from the background thread while the test thread
     * reads the list.
     */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Object> modules = new HashMap<>();
    /**
     * One thread, so non-UI methods run one at a time, in call order, off the main thread.
     */
    private final ExecutorService jsThread = Executors.newSingleThreadExecutor();
    /** The launched screens, the current one first. */
    public final ArrayDeque<Activity> screens = new ArrayDeque<>();
    /**
     * The request code each screen was started with. A plain startActivity records -1, and settle
     * then skips the result hand-off for that screen.
     */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();

    public Host() {
        // As on a phone, an intent that no declared activity answers throws.
        shadowOf(page.getApplication()).checkActivities(true);
        // As on a phone, the system's permission dialog answers permission requests.
        PackageManager packages = page.getPackageManager();
        // String.valueOf turns a null package name into the text "null", so the component can
        // still be built.
        ComponentName dialog = new ComponentName(String.valueOf(packages.getPermissionControllerPackageName()), "GrantPermissions");
        shadowOf(packages).addActivityIfNotPresent(dialog);
        IntentFilter request = new IntentFilter(PackageManager.ACTION_REQUEST_PERMISSIONS);
        // Implicit startActivity resolves only activities with the DEFAULT category, so without it
        // the permission request would not resolve, and checkActivities would throw.
        request.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(packages).addIntentFilterForActivity(dialog, request);
    }

    public void print(String line) {
        System.out.println(line);
        printed.add(line);
    }

    /** Runs one script line. */
    public void run(String line) throws Exception {
        // Blank lines and lines starting with # are skipped without being printed.
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        print("> " + line);
        // At most three words, so the third keeps its spaces. For example, "M init [{\"a\": 1}]"
        // yields the class, the method and the whole JSON.
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "set":
                // "set key" with no value sets the property to an empty string.
                System.setProperty(words[1], words.length > 2 ? words[2] : "");
                break;
            case "sleep":
                sleep(Long.parseLong(words[1]));
                break;
            case "launch":
                launch();
                break;
            case "click":
                click(words[1]);
                break;
            case "back":
                screens.element().onBackPressed();
                settle();
                break;
            case "shot":
                shot(words[1]);
                break;
            default:
                // Any other first word is a class name; the method takes [] when no arguments
                // follow.
                call(words[0], words[1], words.length > 2 ? words[2] : "[]");
        }
    }

    /** The page's instance of the class, made on first use as the host makes it. */
    public Object module(String className) throws Exception {
        Object module = modules.get(className);
        if (module == null) {
            Class<?> type = Class.forName(className);
            try {
                // A constructor taking a Context is preferred; a class without one is made with
                // its no-argument constructor.
                module = type.getConstructor(Context.class).newInstance(page);
            } catch (NoSuchMethodException e) {
                module = type.getConstructor().newInstance();
            }
            if (module instanceof UniModule) {
                ((UniModule) module).mUniSDKInstance = new UniSDKInstance(page);
            } else if (module instanceof WXModule) {
                // Set before the weex instance is made.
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
        // i walks the parameters and a walks the JSON values. For (JSONObject, callback) with
        // "[{}]", the first parameter takes {} and the second gets a proxy.
        for (int i = 0, a = 0; i < types.length; i++) {
            values[i] = types[i].isInterface() ? callback(methodName, types[i]) : convert(args.get(a++), types[i]);
        }
        UniJSMethod uni = method.getAnnotation(UniJSMethod.class);
        JSMethod weex = method.getAnnotation(JSMethod.class);
        // A method with neither annotation, as in a plain class, runs on the background thread.
        boolean uiThread = uni != null ? uni.uiThread() : weex != null && weex.uiThread();
        Object result;
        try {
            // onJsThread rethrows the InvocationTargetException from invoke, so failures on either
            // thread reach this catch. The module's exception is printed and returned instead of
            // being thrown.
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

    /** Starts the activity started last, resolved as Android does, and prints its screen. */
    public Activity launch() throws Exception {
        var started = shadowOf(page).getNextStartedActivityForResult();
        // MATCH_DEFAULT_ONLY resolves implicit intents the way startActivity does.
        var info = page.getPackageManager().resolveActivity(started.intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null) {
            throw new ActivityNotFoundException(started.intent.toString());
        }
        // Made explicit so the built activity sees its own component in the intent.
        Intent intent = started.intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        screens.push(screen);
        requestCodes.put(screen, started.requestCode);
        settle();
        return screen;
    }

    /** Clicks the view of the current screen with this name (see views). */
    public void click(String name) throws Exception {
        // The search starts at the content view, which is named "content". requireNonNull reports
        // the missing name.
        Objects.requireNonNull(views(screens.element().findViewById(android.R.id.content), "content", name), name).performClick();
        settle();
    }

    /** Closes finished screens (the page's modules get their results, as the host does); prints the current one. */
    private void settle() throws Exception {
        // Runs posted work first, such as finish calls, so that the finishing checks below see it.
        shadowOf(Looper.getMainLooper()).idle();
        // Only finished screens on top are popped; a finished screen under an open one stays until
        // the one above it closes.
        while (!screens.isEmpty() && screens.element().isFinishing()) {
            Activity done = screens.pop();
            print("closed " + done.getClass().getSimpleName());
            int requestCode = requestCodes.remove(done);
            // Every UniModule or WXModule of the page gets the closed screen's result code and
            // data; a negative request code sends nothing.
            for (Object module : requestCode < 0 ? Collections.emptyList() : modules.values()) {
                if (module instanceof UniModule || module instanceof WXModule) {
                    module.getClass().getMethod("onActivityResult", int.class, int.class, Intent.class)
                            .invoke(module, requestCode, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                }
            }
        }
        if (!screens.isEmpty()) {
            print("screen " + screens.element().getClass().getSimpleName());
            // With a null target, views only prints.
            views(screens.element().findViewById(android.R.id.content), "content", null);
        }
    }

    /** Prints each shown view with an id or text (name: its id's, else parent/place), or returns the one named target. */
    private View views(View view, String name, String target) {
        // A hidden view and all its children are neither printed nor found.
        if (!view.isShown()) {
            return null;
        }
        // The shown text is a TextView's text, a WebView's URL, or else the content description.
        CharSequence text = view instanceof TextView ? ((TextView) view).getText()
                : view instanceof WebView ? ((WebView) view).getUrl() : view.getContentDescription();
        if (target == null && (view.getId() != View.NO_ID || text != null)) {
            print("  " + name + " " + view.getClass().getSimpleName() + (text == null ? "" : " \"" + text + "\""));
        }
        // The traversal does not stop at a match; the first view found is kept and returned. In
        // find mode, target is set and nothing is printed.
        View found = name.equals(target) ? view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            // A child without an id is named by its place, so the third child of content is
            // content/2; a child with an id takes its resource entry name, such as btn_confirm.
            String childName = child.getId() == View.NO_ID ? name + "/" + i : child.getResources().getResourceEntryName(child.getId());
            View match = views(child, childName, target);
            found = found != null ? found : match;
        }
        return found;
    }

    /** Saves a PNG of the current screen (needs Robolectric's NATIVE graphics). */
    public void shot(String file) throws Exception {
        // Draws the decor view at its laid-out size. PNG is lossless, so the quality value is
        // ignored.
        View root = screens.element().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (var out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lets background threads and the main looper run for ms milliseconds. */
    public void sleep(long ms) throws InterruptedException {
        // Alternates 10 ms of main-looper time with 10 ms of real sleep, so posted work and
        // background threads both advance until the wall-clock time is up.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * Polls the future every 10 ms and idles the main looper in between. A method that posts to
     * the main thread and waits for it can then finish. The cause of an ExecutionException, the
     * InvocationTargetException from invoke, is rethrown to call.
     */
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

    /**
     * Matches on name, on exposure (module classes need UniJSMethod or JSMethod, while any public
     * method of a plain class counts) and on the number of non-interface parameters. If several
     * overloads match, the first in getMethods order wins, and that order is unspecified.
     */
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
        // A null passes through unchanged, as does a value already of the parameter's type.
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == byte[].class && value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            byte[] bytes = new byte[array.size()];
            for (int i = 0; i < bytes.length; i++) {
                // Each JSON element becomes one byte, so [1,2] gives {1, 2}.
                bytes[i] = array.getByteValue(i);
            }
            return bytes;
        }
        // Other values go through JSON text; JSON 20 for an int parameter is parsed from "20" into
        // 20.
        return JSON.parseObject(JSON.toJSONString(value), type);
    }

    /** A callback of the interface's type that prints each call with its values. */
    private Object callback(String methodName, Class<?> type) {
        // Each proxy carries the JS method's name, so its printed lines read "getUhfId invoke ..."
        // for a call of invoke.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                // Object methods are answered here without printing: equals and hashCode by
                // identity, toString by a fixed label.
                return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(proxy) : methodName + " callback";
            }
            // One argument prints as its JSON, several as a JSON array, and none as nothing.
            print(methodName + " " + m.getName() + " " + (a == null ? "" : a.length == 1 ? JSON.toJSONString(a[0]) : JSON.toJSONString(a)));
            // Boolean methods get false, and all others get null.
            return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
