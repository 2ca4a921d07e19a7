package com.quaravex.android.app.games;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.quaravex.android.app.games.services.DownloadService;
import com.quaravex.android.app.games.services.PurchaseService;
import com.quaravex.stubs.backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the app under Robolectric, as Android would: starts the services the
 * app starts (one instance per class), hands the bound services' binders to bindService, and
 * keeps the stack of the activities the app starts (see launch and settle). The backend
 * replacement is started first, with no user data. Test classes that use it run with
 * @Config(shadows = AppHost.PostingResultReceiver.class).
 */
public final class AppHost {

    private static final Class<?>[] BOUND_SERVICES = {PurchaseService.class, DownloadService.class};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** The app's task, oldest first: finished activities stay in it, destroyed. */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** The activities started for a result, with the activity that asked and its request code. */
    private final Map<Activity, Request> requests = new java.util.LinkedHashMap<>();
    private int startId;
    /** The intent that began the app's task (the first activity's, or that of a CLEAR_TASK start). */
    private Intent taskIntent;
    /** The intents the app sent to other apps (browser, launched games, ...), oldest first. */
    public final List<Intent> otherApps = new ArrayList<>();

    private record Request(Activity requester, int code) {
    }

    public AppHost() throws Exception {
        this(false);
    }

    /**
     * A fresh install starts with the first-start tutorial; otherwise the app starts as on a device
     * where the store was used already (tutorial seen), straight to the home screen.
     */
    public AppHost(boolean freshInstall) throws Exception {
        if (!freshInstall) {
            ((com.quaravex.android.app.games.application.MyApplication) app).getSettings().setTutorialAlreadyDisplayed();
        }
        resetProcessState();
        BackendServer.start();
        BackendServer.reset();
        // Only the app's own services run here: a binding the host registered no binder for (another
        // app's service, whose code the host has not) is refused, so bindService answers false.
        ComponentName elsewhere = new ComponentName("other.app", "other.app.Service");
        shadowApp.setComponentNameAndServiceForBindService(elsewhere, null);
        shadowApp.declareComponentUnbindable(elsewhere);
        // The device has up-to-date Google Play services and the Play Store, as the app is made for.
        for (String name : new String[] {"com.android.vending", "com.google.android.gms"}) {
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = name;
            info.versionCode = com.google.android.gms.common.GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new android.content.pm.Signature[] {GooglePlayPackages.GOOGLE};
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        for (Class<?> type : BOUND_SERVICES) {
            Intent intent = new Intent(app, type);
            Service service = service(type).get();
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    /**
     * Forgets what earlier tests left in static singletons of the libraries (a new process would
     * start without them): the local broadcast receivers of their activities.
     */
    public static void resetProcessState() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // FileProvider's roots, which name the files directories of the earlier test.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(android.support.v4.content.FileProvider.class, "sCache").clear();
    }

    /**
     * The state of the backend replacement the host started: what the app sent, the users'
     * purchases; usable in runUntil's conditions.
     */
    public com.quaravex.stubs.backend.BackendData backend() {
        try {
            return BackendServer.get().getData();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the launcher activity of the manifest, as a tap on the app's icon does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(intent);
    }

    public Activity launch(Intent intent) {
        return launch(intent, null, -1);
    }

    /**
     * Taps a notification: the system starts its PendingIntent's activity from outside any
     * activity, so as a new task's (FLAG_ACTIVITY_NEW_TASK).
     */
    public Activity open(android.app.PendingIntent tapped) {
        return launch(new Intent(shadowOf(tapped).getSavedIntent()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Starts the activity as Android does in the app's task: a new-task start of the intent that
     * began the running task only brings the task to the front; CLEAR_TASK finishes the task's
     * activities, CLEAR_TOP those above an instance of it (and the instance too, unless it is
     * singleTop), a singleTop instance on top gets the intent in onNewIntent; else the new activity
     * covers the stack. A request code >= 0 sends its result to the requester when it finishes.
     */
    private Activity launch(Intent intent, Activity requester, int requestCode) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    || app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
            boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && !clearTask && current() != null
                    && intent.filterEquals(taskIntent)) {
                settle();
                return current();
            }
            for (int i = activities.size() - 1; i >= 0 && (clearTask || clearTop); i--) {
                Activity activity = activities.get(i).get();
                if (!clearTask && type.isInstance(activity) && !activity.isFinishing()) {
                    clearTop = false;
                    if (singleTop) {
                        break;
                    }
                }
                activity.finish();
            }
            Activity top = current();
            for (ActivityController<? extends Activity> controller : activities) {
                if (resumed(controller.get())) {
                    controller.pause();
                }
            }
            if (singleTop && type.isInstance(top)) {
                controller(top).newIntent(intent);
                settle();
                return top;
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            // An activity joins the task of the running ones, unless its intent clears the task.
            shadowOf(controller.get()).setIsTaskRoot(top == null || clearTask);
            if (top == null || clearTask) {
                taskIntent = intent;
            }
            if (requestCode >= 0) {
                requests.put(controller.get(), new Request(requester, requestCode));
            }
            // As on Android, an activity that finishes in onCreate is destroyed without starting.
            if (controller.create().get().isFinishing()) {
                controller.destroy();
            } else {
                controller.start().postCreate(null).resume().visible();
            }
            activities.add(controller);
            settle();
            return controller.get();
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Brings the stack to what Android makes of it: finished activities are paused, stopped and
     * destroyed, covered ones paused and stopped, and the top one restarted, given the results of
     * the activities it started for one, and resumed.
     */
    private void settle() {
        Activity top = current();
        for (ActivityController<? extends Activity> controller : activities) {
            Activity activity = controller.get();
            if (activity != top && !activity.isDestroyed()) {
                if (resumed(activity)) {
                    controller.pause();
                }
                if (!ReflectionHelpers.<Boolean>getField(activity, "mStopped")) {
                    controller.stop();
                }
                if (activity.isFinishing()) {
                    controller.destroy();
                }
            }
        }
        if (top != null && !resumed(top)) {
            if (ReflectionHelpers.<Boolean>getField(top, "mStopped")) {
                controller(top).restart();
            }
            for (Activity finished : new ArrayList<>(requests.keySet())) {
                Request request = requests.get(finished);
                if (finished.isDestroyed() && request.requester() == top) {
                    requests.remove(finished);
                    shadowOf(top).callOnActivityResult(request.code(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
            }
            controller(top).resume();
        }
    }

    private static boolean resumed(Activity activity) {
        return ReflectionHelpers.getField(activity, "mResumed");
    }

    private ActivityController<? extends Activity> controller(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalStateException(activity + " is not in the stack");
    }

    /** The newest activity that is not finishing, or null. */
    public Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    /** Runs the app until the condition holds or the time is up; answers the condition. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    private void step() {
        // The main looper's clock moves on with the host's time, so posted and delayed work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            // Robolectric lists bindService calls among the started services too; a binding (the
            // bare intent of a bound service, which the app never starts) gets no start command.
            if (isBinding(intent)) {
                continue;
            }
            try {
                service(Class.forName(intent.getComponent().getClassName())).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Robolectric logs every activity start of the process once, whichever activity's shadow reads it.
        // The starts so far are taken; those their activities make come at the next step, as on
        // Android, where each start is handled in its turn.
        List<ShadowActivity.IntentForResult> startedSoFar = new ArrayList<>();
        ShadowActivity.IntentForResult started;
        while (!activities.isEmpty() && (started = shadowOf(activities.get(0).get()).getNextStartedActivityForResult()) != null) {
            shadowOf(activities.get(0).get()).getNextStartedActivity();
            startedSoFar.add(started);
        }
        for (ShadowActivity.IntentForResult start : startedSoFar) {
            Intent next = start.intent;
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                launch(next, current(), start.requestCode);
            } else if ("android.intent.action.INSTALL_PACKAGE".equals(next.getAction())) {
                install(next);
            } else if ("android.intent.action.UNINSTALL_PACKAGE".equals(next.getAction())
                    || Intent.ACTION_DELETE.equals(next.getAction())) {
                uninstall(next);
            } else {
                otherApps.add(next);
            }
        }
        settle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isBinding(Intent intent) {
        for (Class<?> type : BOUND_SERVICES) {
            if (type.getName().equals(intent.getComponent().getClassName())
                    && intent.getAction() == null && intent.getExtras() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does the sync framework's part once: on each account that syncs the authority automatically,
     * runs the app's sync adapter service (intent action android.content.SyncAdapter) as the
     * framework starts a sync. The adapter runs on its own thread; runUntil waits for its effects.
     */
    public void sync(String authority) {
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        try {
            Class<?> type = Class.forName(app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
            android.os.IBinder binder = service(type).get().onBind(intent);
            for (android.accounts.Account account : android.accounts.AccountManager.get(app).getAccounts()) {
                if (android.content.ContentResolver.getSyncAutomatically(account, authority)) {
                    // The adapter takes the call only from the system, as the framework's.
                    org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
                    ReflectionHelpers.callInstanceMethod(binder, "startSync",
                            ClassParameter.from(Class.forName("android.content.ISyncContext"), null),
                            ClassParameter.from(String.class, authority),
                            ClassParameter.from(android.accounts.Account.class, account),
                            ClassParameter.from(Bundle.class, new Bundle()));
                    org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.myUid());
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Does the package installer's part: installs the APK the intent names (its package, version,
     * activities with their intent filters, and installer as Android records them), tells the
     * app's receivers with PACKAGE_ADDED and answers the screen that asked with RESULT_OK, which
     * the installer's screen covers meanwhile.
     */
    private void install(Intent intent) {
        Activity requester = current();
        controller(requester).pause().stop();
        try {
            java.io.File apk = java.io.File.createTempFile("install", ".apk");
            // Left open: closing a provider's stream fails under Robolectric on Java 17.
            java.nio.file.Files.copy(app.getContentResolver().openInputStream(intent.getData()), apk.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            android.content.pm.PackageParser.Package parsed = org.robolectric.shadows.ShadowPackageParser.callParsePackage(apk.toPath());
            shadowOf(app.getPackageManager()).addPackageInternal(parsed);
            app.getPackageManager().setInstallerPackageName(parsed.packageName,
                    intent.getStringExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME));
            if (parsed.packageName.equals(app.getPackageName())) {
                // Android ends the running app to replace it: its activities get no further calls.
                activities.clear();
                return;
            }
            broadcastPackage(Intent.ACTION_PACKAGE_ADDED, parsed.packageName);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        controller(requester).restart();
        shadowOf(requester).receiveResult(intent, Activity.RESULT_OK, null);
    }

    /**
     * Does the package uninstaller's part: removes the package the intent names, tells the app's
     * receivers with PACKAGE_REMOVED and answers the screen that asked with RESULT_OK, which the
     * uninstaller's screen covers meanwhile.
     */
    private void uninstall(Intent intent) {
        Activity requester = current();
        controller(requester).pause().stop();
        shadowOf(app.getPackageManager()).deletePackage(intent.getData().getSchemeSpecificPart());
        broadcastPackage(Intent.ACTION_PACKAGE_REMOVED, intent.getData().getSchemeSpecificPart());
        controller(requester).restart();
        shadowOf(requester).receiveResult(intent, Activity.RESULT_OK, null);
    }

    /**
     * Sends a package broadcast to each manifest receiver whose filter (data scheme included) takes
     * it, as Android does; Robolectric registers manifest receivers with their actions only.
     */
    private void broadcastPackage(String action, String packageName) {
        Intent intent = new Intent(action, android.net.Uri.fromParts("package", packageName, null));
        for (android.content.pm.ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            app.sendBroadcast(new Intent(intent).setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name));
        }
    }

    /** Installs another app on the device, with a launcher activity, as if the user had installed it. */
    public static void installWithLauncher(String packageName) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        org.robolectric.shadows.ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(launcher);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(Class<?> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) type).create();
            services.put(type, controller);
        }
        return controller;
    }

    /** Opens the current screen's navigation drawer and taps the entry with this title. */
    public boolean chooseInDrawer(String title) throws InterruptedException {
        return chooseInDrawer(entry -> title.equals(entry.getKey()) || title.equals(entry.getTitle()));
    }

    /** Opens the current screen's navigation drawer and taps the entry with this action. */
    public boolean chooseInDrawer(com.quaravex.android.app.games.model.MenuAction action) throws InterruptedException {
        return chooseInDrawer(entry -> entry.getAction() == action);
    }

    private boolean chooseInDrawer(java.util.function.Predicate<com.quaravex.android.app.games.model.MenuEntry> wanted)
            throws InterruptedException {
        ((android.support.v4.widget.DrawerLayout) current().findViewById(dz.ooredoo.android.app.store.R.id.drawer_layout))
                .openDrawer(android.support.v4.view.GravityCompat.START);
        android.widget.ListView drawer = current().findViewById(dz.ooredoo.android.app.store.R.id.drawer);
        return runUntil(() -> {
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                if (wanted.test((com.quaravex.android.app.games.model.MenuEntry) drawer.getAdapter().getItem(i))) {
                    return drawer.performItemClick(drawer.getChildAt(i - drawer.getFirstVisiblePosition()), i, drawer.getItemIdAtPosition(i));
                }
            }
            return false;
        }, 10000);
    }

    /** The texts the shown dialogs show, newest dialog first, in layout order. */
    public List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (android.app.Dialog dialog : shownDialogs()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /**
     * Taps a shown text as a person does, in the newest dialog that shows it, else on the current
     * screen: its nearest parent that takes clicks, or the list row it sits in. Answers whether
     * something took the tap.
     */
    public boolean clickText(String text) {
        for (android.app.Dialog dialog : shownDialogs()) {
            if (click(dialog.getWindow().getDecorView(), text)) {
                return true;
            }
        }
        return current() != null && click(current().getWindow().getDecorView(), text);
    }

    /** The shown view with this id in the newest shown dialog that has one, or null. */
    public View dialogView(int id) {
        for (android.app.Dialog dialog : shownDialogs()) {
            View view = dialog.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /**
     * Sends a GET to the backend as a browser does, without following its redirect; answers the
     * redirect's target (the Location header), as a page's web client then receives it.
     */
    public static String redirectOf(String url) throws IOException {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        return location;
    }

    /**
     * Taps the confirm or cancel link of the operator's page a WebView has loaded, as a person
     * does: the operator answers with a redirect to its result page, which the page's web client
     * takes over; answers whether it did.
     */
    public static boolean tapOperatorLink(android.webkit.WebView page, String link) throws IOException {
        String result = redirectOf(shadowOf(page).getLastLoadedUrl().replaceFirst("\\?", "/" + link + "?"));
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, result);
    }

    /**
     * The target of the link with this text on the page a WebView shows (loaded as data, as the
     * app's dialogs load the server's HTML), as a tap on it hands it to the page's web client; or null.
     */
    public static String linkOf(android.webkit.WebView page, String text) {
        org.robolectric.shadows.ShadowWebView.LoadData loaded = shadowOf(page).getLastLoadData();
        String html = loaded == null ? "" : "base64".equals(loaded.encoding)
                ? new String(java.util.Base64.getMimeDecoder().decode(loaded.data), java.nio.charset.StandardCharsets.UTF_8) : loaded.data;
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>").matcher(html);
        while (link.find()) {
            if (link.group(2).equals(text)) {
                return link.group(1).replace("&amp;", "&");
            }
        }
        return null;
    }

    private static List<android.app.Dialog> shownDialogs() {
        List<android.app.Dialog> dialogs = new ArrayList<>();
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !dialogs.contains(dialog)) {
                dialogs.add(0, dialog);
            }
        }
        return dialogs;
    }

    private static boolean click(View view, String text) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners() || (v.isClickable() && v instanceof android.widget.Button)) {
                    return v.performClick();
                }
                if (v.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    return list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The texts the current screen shows, in layout order. */
    public List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        Activity activity = current();
        if (activity != null) {
            collectTexts(activity.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the current screen at the given size into a PNG file (needs native graphics). */
    public void screenshot(String path, int width, int height) throws IOException {
        View root = current().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Delivers a ResultReceiver's results through its handler, as Android does (Robolectric's own
     * shadow calls the receiver at once, on the sending service's thread).
     */
    @Implements(ResultReceiver.class)
    public static class PostingResultReceiver {

        @RealObject
        private ResultReceiver realReceiver;

        @Implementation
        protected void send(final int resultCode, final Bundle resultData) {
            Handler handler = ReflectionHelpers.getField(realReceiver, "mHandler");
            Runnable delivery = () -> ReflectionHelpers.callInstanceMethod(realReceiver, "onReceiveResult",
                    ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
            if (handler != null) {
                handler.post(delivery);
            } else {
                delivery.run();
            }
        }
    }
    /**
     * Answers getSearchableInfo from the manifest, as the system's search service does (Robolectric's
     * own shadow answers null): the activity's own "android.app.searchable" configuration, else the
     * one of the activity named by "android.app.default_searchable" of the activity or application.
     */
    @Implements(SearchManager.class)
    public static class ManifestSearchManager {

        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) {
            Application app = RuntimeEnvironment.getApplication();
            PackageManager packageManager = app.getPackageManager();
            try {
                Bundle meta = packageManager.getActivityInfo(component, PackageManager.GET_META_DATA).metaData;
                if (meta == null || !meta.containsKey("android.app.searchable")) {
                    String searchable = meta == null ? null : meta.getString("android.app.default_searchable");
                    if (searchable == null) {
                        Bundle appMeta = packageManager.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
                        searchable = appMeta == null ? null : appMeta.getString("android.app.default_searchable");
                    }
                    if (searchable == null) {
                        return null;
                    }
                    component = new ComponentName(app, searchable);
                    ActivityInfo target = packageManager.getActivityInfo(component, PackageManager.GET_META_DATA);
                    meta = target.metaData;
                    if (meta == null || !meta.containsKey("android.app.searchable")) {
                        return null;
                    }
                }
                XmlPullParser xml = app.getResources().getXml(meta.getInt("android.app.searchable"));
                return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                        ClassParameter.from(Context.class, app), ClassParameter.from(XmlPullParser.class, xml),
                        ClassParameter.from(ComponentName.class, component));
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }

    /**
     * The device's Google Play packages, which AppHost installs, carry Google's signature. The
     * library checks it against certificates that only Google's own builds have, so this part of
     * the device takes the host's signature for Google's.
     */
    @Implements(com.google.android.gms.common.GoogleSignatureVerifier.class)
    public static class GooglePlayPackages {

        static final android.content.pm.Signature GOOGLE = new android.content.pm.Signature(new byte[] {1});

        @Implementation
        protected boolean isGooglePublicSignedPackage(android.content.pm.PackageInfo info, boolean allowTestKeys) {
            return info != null && info.signatures != null && java.util.Arrays.asList(info.signatures).contains(GOOGLE);
        }
    }

    /**
     * Connects a ServiceConnection once per binding, as Android does: binding it again while it is
     * bound calls no onServiceConnected (Robolectric's own shadow calls it at each bindService).
     */
    @Implements(className = org.robolectric.shadows.ShadowContextImpl.CLASS_NAME)
    public static class OneConnectionPerBinding extends org.robolectric.shadows.ShadowContextImpl {

        private final java.util.Set<android.content.ServiceConnection> bound =
                java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

        @Implementation
        @Override
        protected boolean bindService(Intent service, android.content.ServiceConnection connection, int flags) {
            if (bound.contains(connection)) {
                return true;
            }
            boolean accepted = super.bindService(service, connection, flags);
            if (accepted) {
                bound.add(connection);
            }
            return accepted;
        }

        @Implementation
        @Override
        protected void unbindService(android.content.ServiceConnection connection) {
            bound.remove(connection);
            super.unbindService(connection);
        }
    }
}
