/*
 * The host that starts the app the way Unity and Android run it (see the README): Robolectric runs
 * the manifest's launcher activity with the Seltavex API replacement on loopback, and a short loop
 * does the part of Unity, of the device and of the person, one line of standard input at a time.
 * Activities run stacked, results go back to their callers, and what the app shows or sends out
 * of the app is printed.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.hardware.Camera;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Looper;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;

import com1.google.zxing.BarcodeFormat;
import com1.google.zxing.android.BaseCaptureActivity;
import com1.google.zxing.common.BitMatrix;
import com1.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(AppHost.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Classes whose calls wait for the main thread: each such call runs on a thread of its own. */
    private static final List<String> WAITING_CLASSES = Arrays.asList("com.teltarix.idp.GoogleGameAuth");
    private static final String END = "\u0000end";

    private static final int CREATED = 0;
    private static final int RESUMED = 1;
    private static final int PAUSED = 2;
    private static final int STOPPED = 3;

    /** An activity that the host runs, and the activity waiting for its result. */
    private static final class Screen {
        ActivityController<? extends Activity> controller;
        Activity activity;
        HostInstrumentation.Start start;
        int state;
    }

    private Application app;
    private final List<Screen> stack = new ArrayList<>();
    /** False while another app (a browser, the settings) is in front. */
    private boolean appInFront = true;
    /** An activity outside the app started for a result; it gives RESULT_CANCELED on back. */
    private HostInstrumentation.Start outsideForResult;
    private final Map<String, Object> made = new HashMap<>();
    /** The listener proxies, held here because the app holds listeners weakly. */
    private final List<Object> listeners = new ArrayList<>();
    private final List<Thread> callThreads = new ArrayList<>();
    private final Map<Activity, ShadowActivity.PermissionsRequest> answered = new HashMap<>();
    private Dialog lastDialog;
    private int toastCount;
    private final Set<Notification> notifications = new HashSet<>();
    /** How far `wait` has moved the clock on from the wall clock, which the app sets its alarms by. */
    private long clockOffset;
    /** The clock offset at the time each alarm was set. */
    private final Map<ShadowAlarmManager.ScheduledAlarm, Long> alarmOffsets = new HashMap<>();
    /** The share chooser shown: the package of each target with its intent, and who hears the pick. */
    private Map<String, Intent> chooserTargets;
    private IntentSender chooserSender;

    /** Reads the commands from standard input until it ends. */
    @Test
    public void start() throws Exception {
        AppHost host = launch();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                System.out.println("host: input error " + e);
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        for (String line; !(line = lines.take()).equals(END); ) {
            host.execute(line);
        }
        System.out.println("host: end of input");
    }

    /** Starts the API replacement and the launcher activity on a device with NFC on. */
    public static AppHost launch() throws Exception {
        AppHost host = new AppHost();
        SeltavexApiServer.start();
        host.app = RuntimeEnvironment.getApplication();
        // A view animates only while its window is drawn, as on a device: not once its activity is gone.
        ShadowView.setUseRealViewAnimations(true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(host.app)).setEnabled(true);
        host.installShareTarget();
        host.start(new HostInstrumentation.Start(host.app, null, host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()), -1));
        host.settle();
        return host;
    }

    /** Runs the lines one after the other and gives what they printed. */
    public String run(String... lines) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                printed.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                out.write(b, off, len);
                printed.write(b, off, len);
            }
        }, true));
        try {
            for (String line : lines) {
                execute(line);
            }
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    private void execute(String line) throws Exception {
        if (line.trim().isEmpty() || line.startsWith("#")) {
            return;
        }
        System.out.println("> " + line);
        try {
            command(line.trim());
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            System.out.println("error: " + cause);
        }
        settle();
    }

    private void command(String line) throws Exception {
        // a JSON argument runs to the end of the line
        int json = line.indexOf(" {");
        String[] words = (json < 0 ? line : line.substring(0, json)).split("\\s+");
        if (json >= 0) {
            words = Arrays.copyOf(words, words.length + 1);
            words[words.length - 1] = line.substring(json + 1);
        }
        List<String> args = Arrays.asList(words).subList(1, words.length);
        switch (words[0]) {
            case "call":
                call(words[1], words[2], args.subList(2, args.size()));
                break;
            case "new":
                made.put(words[1], construct(Class.forName(words[1]), args.subList(1, args.size())));
                System.out.println("= " + made.get(words[1]));
                break;
            case "start":
                Activity current = top().activity;
                Intent intent = new Intent(current, Class.forName(words[1]));
                if (words.length > 2) {
                    current.startActivityForResult(intent, Integer.parseInt(words[2]));
                } else {
                    current.startActivity(intent);
                }
                break;
            case "scan":
                scan(line.substring(5));
                break;
            case "open":
                open(words[1]);
                break;
            case "nfc":
                nfc(words[1]);
                break;
            case "link":
                link(words[1]);
                break;
            case "tap":
                if (pick(words[1])) {
                    break;
                }
                find(words[1]).performClick();
                break;
            case "type":
                ((TextView) find(words[1])).setText(line.substring(line.indexOf(words[1]) + words[1].length() + 1));
                break;
            case "back":
                back();
                break;
            case "wait":
                ShadowLooper.idleMainLooper(Long.parseLong(words[1]), TimeUnit.MILLISECONDS);
                deliverAlarms(Long.parseLong(words[1]));
                break;
            case "screen":
                screen();
                break;
            default:
                System.out.println("host: unknown command " + words[0]);
        }
    }

    // ---- what the device and the person do

    /** A QR code of the text in front of the camera of the capture screen on top. */
    private void scan(String text) throws Exception {
        Field field = BaseCaptureActivity.class.getDeclaredField("camera_");
        field.setAccessible(true);
        Camera camera = top() != null && top().activity instanceof BaseCaptureActivity ? (Camera) field.get(top().activity) : null;
        if (camera == null) {
            System.out.println("host: no camera is in use");
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // an NV21 frame: white luminance with the code in the middle, then neutral colour
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** A link opened from another app, which is in front. */
    private void open(String uri) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        if (app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            System.out.println("host: no activity of the app opens " + uri);
            return;
        }
        toBackground();
        start(new HostInstrumentation.Start(null, null, intent, -1));
    }

    /** The clock moves on by ms: the alarms that fall due go off, a repeating one again after its interval. */
    private void deliverAlarms(long ms) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarmOffsets.putIfAbsent(alarm, clockOffset);
        }
        clockOffset += ms;
        for (ShadowAlarmManager.ScheduledAlarm alarm; (alarm = dueAlarm(alarms)) != null; ) {
            alarms.fireAlarm(alarm);
            // a repeating alarm comes back as a new one, set at the same offset
            for (ShadowAlarmManager.ScheduledAlarm next : alarms.getScheduledAlarms()) {
                alarmOffsets.putIfAbsent(next, alarmOffsets.get(alarm));
            }
        }
    }

    /** An alarm whose time has come on the moved clock, or null. */
    private ShadowAlarmManager.ScheduledAlarm dueAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.triggerAtTime + alarmOffsets.get(alarm) <= System.currentTimeMillis() + clockOffset) {
                return alarm;
            }
        }
        return null;
    }

    /** A messaging app installed on the device that takes shared text. */
    private void installShareTarget() throws Exception {
        ComponentName share = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        packages.addIntentFilterForActivity(share, filter);
    }

    /** The system's share chooser in front: it lists the packages of its targets. */
    private void showChooser(Intent intent) {
        chooserTargets = new LinkedHashMap<>();
        // createChooser's IntentSender: from API 35 under the chooser-result key
        chooserSender = intent.getParcelableExtra(intent.hasExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)
                ? Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER : Intent.EXTRA_CHOSEN_COMPONENT_INTENT_SENDER);
        List<Parcelable> offered = new ArrayList<>();
        offered.add(intent.getParcelableExtra(Intent.EXTRA_INTENT));
        if (intent.hasExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            offered.addAll(Arrays.asList(intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)));
        }
        for (Parcelable each : offered) {
            for (ResolveInfo info : app.getPackageManager().queryIntentActivities((Intent) each, 0)) {
                ComponentName target = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                chooserTargets.putIfAbsent(target.getPackageName(), new Intent((Intent) each).setComponent(target));
            }
        }
        System.out.println("chooser: " + intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + " " + chooserTargets.keySet());
        toBackground();
    }

    /** The person picks the target of that package in the chooser shown; it comes to front. */
    private boolean pick(String name) throws Exception {
        if (chooserTargets == null) {
            return false;
        }
        Intent chosen = chooserTargets.get(name);
        if (chosen == null) {
            throw new IllegalArgumentException("no share target " + name);
        }
        chooserTargets = null;
        if (chooserSender != null) {
            chooserSender.sendIntent(app, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, chosen.getComponent()), null, null);
        }
        leaveApp(new HostInstrumentation.Start(null, null, chosen, -1));
        return true;
    }

    /** A link tapped in the page shown; "close" is the page's window.close(). */
    private void link(String url) {
        WebView view = top() != null ? webView(top().activity.getWindow().getDecorView()) : null;
        if (view == null) {
            throw new IllegalArgumentException("no page is shown");
        }
        if (url.equals("close")) {
            shadowOf(view).getWebChromeClient().onCloseWindow(view);
        } else if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
        }
    }

    private static WebView webView(View view) {
        if (view instanceof WebView && view.isShown()) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The web engine: a page is fetched, and its start and its finish, or its failure, go to the
     * WebView's client; its links are shown.
     */
    private void load(HostWebView.Load load) throws Exception {
        WebViewClient client = shadowOf(load.view).getWebViewClient();
        String url = load.url != null ? load.url : "about:blank";
        if (client != null) {
            client.onPageStarted(load.view, url, null);
        }
        String page = load.data;
        int error = 0;
        if (page == null) {
            String[] fetched = fetch(url);
            page = fetched[0];
            error = page != null ? 0 : fetched[1].contains("UnknownHost") ? WebViewClient.ERROR_HOST_LOOKUP
                    : fetched[1].contains("Connect") ? WebViewClient.ERROR_CONNECT : WebViewClient.ERROR_UNKNOWN;
            System.out.println("web: " + url + (page != null ? " (" + fetched[1] + ")" : " failed: " + fetched[1]));
        }
        if (page != null) {
            printLinks("web", page);
        }
        if (client != null && error != 0) {
            client.onReceivedError(load.view, error, "failed", url);
        } else if (client != null) {
            client.onPageFinished(load.view, url);
        }
    }

    /**
     * An NDEF tag with that URI: to the activity that dispatches tags in the foreground when its
     * filters take it, or else to the app's activity for such tags.
     */
    private void nfc(String uri) throws Exception {
        byte[] id = Arrays.copyOf(MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8)), 7);
        Tag tag = Tag.createMockTag(id, new int[] { TagTechnology.NDEF }, new Bundle[] { new Bundle() }, 0);
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(uri))
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, id)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { new NdefMessage(NdefRecord.createUri(uri)) });
        HostNfcAdapter adapter = Shadow.extract(NfcAdapter.getDefaultAdapter(app));
        Screen top = top();
        if (appInFront && top != null && top.state == RESUMED && adapter.dispatching == top.activity
                && (adapter.getFilters() == null || matches(adapter.getFilters(), intent))) {
            System.out.println("nfc: foreground dispatch to " + top.activity.getClass().getSimpleName());
            adapter.getIntent().send(app, 0, intent);
        } else if (app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            System.out.println("nfc: tag dispatch");
            start(new HostInstrumentation.Start(null, null, intent, -1));
        } else {
            System.out.println("host: no activity of the app reads this tag");
        }
    }

    private boolean matches(IntentFilter[] filters, Intent intent) {
        for (IntentFilter filter : filters) {
            if (filter.match(app.getContentResolver(), intent, false, "host") >= 0) {
                return true;
            }
        }
        return false;
    }

    /** The view of that id name (or text) in the dialog shown, or else in the top activity. */
    private View find(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(name, "id", "android");
        }
        View root = lastDialog != null && lastDialog.isShowing() ? lastDialog.getWindow().getDecorView()
                : top() != null ? top().activity.getWindow().getDecorView() : null;
        // a view without an id is found by its text
        View view = root == null ? null : id != 0 ? root.findViewById(id) : withText(root, name);
        if (view == null || !view.isShown()) {
            throw new IllegalArgumentException("no view " + name + " is shown");
        }
        return view;
    }

    // ---- what Unity does: calls into the app's classes

    private void call(String className, String methodName, List<String> args) throws Exception {
        Class<?> cls = Class.forName(className);
        Method[] methods = cls.getMethods();
        // a text with a comma goes to a text-array parameter where an overload takes one
        boolean list = args.stream().anyMatch(arg -> arg.contains(","));
        Arrays.sort(methods, Comparator.comparing(method -> Arrays.asList(method.getParameterTypes()).contains(String[].class) != list));
        for (Method method : methods) {
            if (!method.getName().equals(methodName)) {
                continue;
            }
            Object[] values = convert(method.getParameterTypes(), args);
            if (values == null) {
                continue;
            }
            Object target = null;
            if (!Modifier.isStatic(method.getModifiers())) {
                target = made.containsKey(className) ? made.get(className) : cls.getMethod("getInstance").invoke(null);
            }
            Object finalTarget = target;
            if (WAITING_CLASSES.contains(className)) {
                Thread thread = new Thread(() -> {
                    try {
                        print(method, method.invoke(finalTarget, values));
                    } catch (Exception e) {
                        System.out.println("error: " + (e instanceof InvocationTargetException ? e.getCause() : e));
                    }
                }, className + "." + methodName);
                callThreads.add(thread);
                thread.start();
            } else {
                print(method, method.invoke(finalTarget, values));
            }
            return;
        }
        throw new NoSuchMethodException(className + "." + methodName + " taking " + args);
    }

    private static void print(Method method, Object value) {
        if (method.getReturnType() != void.class) {
            System.out.println("= " + value);
        }
    }

    private Object construct(Class<?> cls, List<String> args) throws Exception {
        for (Constructor<?> constructor : cls.getConstructors()) {
            Object[] values = convert(constructor.getParameterTypes(), args);
            if (values != null) {
                return constructor.newInstance(values);
            }
        }
        throw new NoSuchMethodException(cls.getName() + " taking " + args);
    }

    /**
     * The arguments for these parameters, or null when they don't fit. A listener parameter (an
     * interface) takes a proxy; given true or false, the proxy answers that.
     */
    private Object[] convert(Class<?>[] types, List<String> args) {
        int listenerCount = 0;
        for (Class<?> type : types) {
            if (type.isInterface() && type != CharSequence.class) {
                listenerCount++;
            }
        }
        boolean withListenerArgs = args.size() == types.length;
        if (!withListenerArgs && args.size() != types.length - listenerCount) {
            return null;
        }
        Object[] values = new Object[types.length];
        int next = 0;
        try {
            for (int i = 0; i < types.length; i++) {
                if (types[i].isInterface() && types[i] != CharSequence.class) {
                    String answer = withListenerArgs ? args.get(next++) : null;
                    values[i] = "null".equals(answer) ? null : listener(types[i], Boolean.parseBoolean(answer));
                } else {
                    values[i] = value(args.get(next++), types[i]);
                }
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return values;
    }

    private Object value(String arg, Class<?> type) {
        if (arg.equals("null")) {
            return null;
        } else if (type == String.class || type == CharSequence.class || type == Object.class) {
            return arg;
        } else if (type == int.class || type == Integer.class) {
            return Integer.decode(arg);
        } else if (type == long.class || type == Long.class) {
            return Long.decode(arg);
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(arg);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(arg);
        } else if (type == boolean.class || type == Boolean.class) {
            if (!arg.equals("true") && !arg.equals("false")) {
                throw new IllegalArgumentException(arg);
            }
            return Boolean.valueOf(arg);
        } else if (type == String[].class) {
            return arg.split(",");
        } else if (hasFactory(type)) {
            try {
                return type.getMethod("create", String.class).invoke(null, arg);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(arg, e);
            }
        } else if (Context.class.isAssignableFrom(type) && arg.equals("activity")) {
            Activity activity = top() != null ? top().activity : null;
            if (activity != null && type.isInstance(activity)) {
                return activity;
            }
        }
        throw new IllegalArgumentException(arg);
    }

    /** A type made from text by its static create(String), such as an ad size "320x50". */
    private static boolean hasFactory(Class<?> type) {
        try {
            return type.getMethod("create", String.class).getReturnType() == type;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** A listener that prints each callback with its arguments. */
    private Object listener(Class<?> type, boolean answer) {
        Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? self == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(self) : "listener " + type.getSimpleName();
            }
            List<String> shown = new ArrayList<>();
            for (Object arg : args != null ? args : new Object[0]) {
                shown.add(arg instanceof Context ? arg.getClass().getSimpleName() : String.valueOf(arg));
            }
            System.out.println("callback " + type.getSimpleName() + "." + method.getName() + "(" + String.join(", ", shown) + ")");
            Class<?> result = method.getReturnType();
            return result == boolean.class ? answer : result == int.class ? 0 : null;
        });
        listeners.add(proxy);
        return proxy;
    }

    // ---- what Android does: runs the activities that the app starts

    private Screen top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private boolean isOurs(Context context) {
        for (Screen screen : stack) {
            if (screen.activity == context) {
                return true;
            }
        }
        return context == app;
    }

    private void start(HostInstrumentation.Start start) throws Exception {
        if (Intent.ACTION_CHOOSER.equals(start.intent.getAction())) {
            showChooser(start.intent);
            return;
        }
        Intent intent = new Intent(start.intent);
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null && info.activityInfo.packageName.equals(app.getPackageName())) {
                intent.setComponent(new ComponentName(app, info.activityInfo.name));
            }
        }
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            leaveApp(start);
            return;
        }
        if (isOurs(start.who)) {
            appInFront = true;
        }
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        Screen top = top();
        Screen existing = null;
        for (Screen screen : stack) {
            if (screen.activity.getClass() == cls && !screen.activity.isFinishing()) {
                existing = screen;
            }
        }
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && existing != null && existing == top;
        boolean reorder = (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 && existing != null;
        if (singleTop || reorder) {
            // the instance there comes to front and takes the new intent
            if (existing != top) {
                pause(top);
                stack.remove(existing);
                stack.add(existing);
            }
            pause(existing);
            existing.controller.newIntent(intent);
            bringUp(existing);
            return;
        }

        pause(top);
        Screen screen = new Screen();
        screen.start = start;
        screen.controller = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent);
        screen.activity = screen.controller.get();
        stack.add(screen);
        screen.controller.create();
        screen.state = CREATED;
        if (!screen.activity.isFinishing()) {
            screen.controller.start().postCreate(null).resume().visible();
            screen.state = RESUMED;
            if (top != null && top.state == PAUSED && isOpaque(screen.activity)) {
                top.controller.stop();
                top.state = STOPPED;
            }
        }
    }

    private static boolean isOpaque(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating });
        boolean opaque = !a.getBoolean(0, false) && !a.getBoolean(1, false);
        a.recycle();
        return opaque;
    }

    private void pause(Screen screen) {
        if (screen != null && screen.state == RESUMED) {
            screen.controller.pause();
            screen.state = PAUSED;
        }
    }

    private void bringUp(Screen screen) {
        if (screen.state == STOPPED) {
            screen.controller.restart();
        }
        if (screen.state != RESUMED) {
            screen.controller.resume();
            screen.state = RESUMED;
        }
    }

    /** Ends a finishing activity: its result goes to its caller, and the one below comes up. */
    private void end(Screen screen) {
        boolean wasTop = screen == top();
        pause(screen);
        stack.remove(screen);
        HostInstrumentation.Start start = screen.start;
        if (start.target != null && start.requestCode >= 0 && isOurs(start.target)) {
            ShadowActivity shadow = shadowOf(screen.activity);
            Intent data = shadow.getResultIntent();
            System.out.println("result " + start.requestCode + " to " + start.target.getClass().getSimpleName() + ": "
                    + shadow.getResultCode() + (data != null && data.getExtras() != null ? " " + extras(data.getExtras()) : ""));
            shadowOf(start.target).receiveResult(start.intent, shadow.getResultCode(), data);
        }
        if (wasTop && top() != null && appInFront) {
            bringUp(top());
        }
        if (screen.state == PAUSED) {
            screen.controller.stop();
        }
        screen.controller.destroy();
    }

    private static String extras(Bundle bundle) {
        List<String> extras = new ArrayList<>();
        for (String key : bundle.keySet()) {
            extras.add(key.substring(key.lastIndexOf('.') + 1) + "=" + bundle.get(key));
        }
        return extras.toString();
    }

    /** An intent for another app: it comes to front, and the person comes back with back. */
    private void leaveApp(HostInstrumentation.Start start) {
        Intent intent = start.intent;
        System.out.println("intent leaves the app: " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "")
                + (intent.getComponent() != null ? " " + intent.getComponent().flattenToShortString() : ""));
        browse(intent);
        toBackground();
        outsideForResult = start.target != null && start.requestCode >= 0 ? start : null;
    }

    private void toBackground() {
        Screen top = top();
        if (appInFront && top != null) {
            pause(top);
            if (top.state == PAUSED) {
                top.controller.stop();
                top.state = STOPPED;
            }
        }
        appInFront = false;
    }

    /** The browser: a page that the API replacement serves is fetched and its links are shown. */
    private static void browse(Intent intent) {
        Uri uri = intent.getData();
        String page = Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null && "127.0.0.1".equals(uri.getHost())
                ? fetch(uri.toString())[0] : null;
        if (page != null) {
            printLinks("browser", page);
        }
    }

    /** The page at that URL, with its HTTP status; or null and why it could not be had. */
    private static String[] fetch(String url) {
        String[] result = new String[2];
        Thread thread = new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int status = connection.getResponseCode();
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                result[0] = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "";
                result[1] = String.valueOf(status);
            } catch (Exception e) {
                result[1] = e.toString();
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result;
    }

    private static void printLinks(String who, String page) {
        Matcher links = Pattern.compile("href=[\"']([^\"']*)[\"']").matcher(page);
        while (links.find()) {
            System.out.println(who + ": link " + links.group(1).replace("&amp;", "&"));
        }
    }

    private void back() {
        if (!appInFront) {
            System.out.println("host: back to the app");
            appInFront = true;
            chooserTargets = null;
            if (outsideForResult != null) {
                shadowOf(outsideForResult.target).receiveResult(outsideForResult.intent, Activity.RESULT_CANCELED, null);
                outsideForResult = null;
            }
            if (top() != null) {
                bringUp(top());
            }
        } else if (lastDialog != null && lastDialog.isShowing()) {
            lastDialog.onBackPressed();
        } else if (top() != null) {
            top().activity.onBackPressed();
        }
    }

    /** Runs the main looper and what it sets off until the app waits for the next line. */
    private void settle() throws Exception {
        int quiet = 0;
        while (quiet < 3) {
            ShadowLooper.idleMainLooper();
            boolean changed = false;
            HostInstrumentation.Start start;
            while ((start = HostInstrumentation.starts.poll()) != null) {
                start(start);
                changed = true;
            }
            for (Screen screen : new ArrayList<>(stack)) {
                if (screen.activity.isFinishing()) {
                    end(screen);
                    changed = true;
                }
            }
            HostWebView.Load load;
            while ((load = HostWebView.loads.poll()) != null) {
                load(load);
                changed = true;
            }
            changed |= answerPermissions();
            show();
            boolean busy = changed || !shadowOf(Looper.getMainLooper()).isIdle() || backgroundBusy();
            quiet = busy ? 0 : quiet + 1;
            if (!changed) {
                Thread.sleep(10);
            }
        }
    }

    /** An AsyncTask runs or waits its turn (its serial executor has an active task), or a call runs. */
    private boolean backgroundBusy() throws ReflectiveOperationException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Field active = AsyncTask.SERIAL_EXECUTOR.getClass().getDeclaredField("mActive");
        active.setAccessible(true);
        if (active.get(AsyncTask.SERIAL_EXECUTOR) != null || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
            return true;
        }
        for (Thread thread : callThreads) {
            if (thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /** The person grants what the app asks for, in the system's dialog over the activity. */
    private boolean answerPermissions() {
        Screen top = top();
        if (top == null || top.state != RESUMED) {
            return false;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(top.activity).getLastRequestedPermission();
        if (request == null || answered.get(top.activity) == request) {
            return false;
        }
        answered.put(top.activity, request);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        System.out.println("permission granted: " + String.join(", ", request.requestedPermissions));
        pause(top);
        int[] results = new int[request.requestedPermissions.length];
        top.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        bringUp(top);
        return true;
    }

    /** Prints each new dialog, toast and notification. */
    private void show() {
        showNotifications();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            System.out.println("dialog: " + describe(dialog));
        }
        if (ShadowToast.shownToastCount() > toastCount) {
            toastCount = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void showNotifications() {
        for (Notification posted : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (notifications.add(posted)) {
                System.out.println("notification: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    private static String describe(Dialog dialog) {
        if (dialog instanceof android.app.AlertDialog) {
            ShadowAlertDialog shadow = shadowOf((android.app.AlertDialog) dialog);
            return shadow.getTitle() + " | " + shadow.getMessage() + " | " + texts(dialog.getWindow().getDecorView());
        }
        return texts(dialog.getWindow().getDecorView());
    }

    private void screen() {
        Screen top = top();
        if (!appInFront || top == null) {
            System.out.println("screen: another app");
            return;
        }
        System.out.println("screen: " + top.activity.getClass().getName() + " " + texts(top.activity.getWindow().getDecorView()));
        if (lastDialog != null && lastDialog.isShowing()) {
            System.out.println("dialog: " + describe(lastDialog));
        }
    }

    /** The texts shown, each with its view's id name. */
    private static String texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts.toString();
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return "";
        }
        try {
            return view.getResources().getResourceEntryName(view.getId()) + "=";
        } catch (Exception e) {
            return "";
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(idName(view) + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
