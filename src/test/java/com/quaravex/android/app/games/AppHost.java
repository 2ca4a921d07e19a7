package com.quaravex.android.app.games;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
 * follows the activities the app starts. The backend replacement is started first. Test classes
 * that use it run with @Config(shadows = AppHost.PostingResultReceiver.class).
 */
public final class AppHost {

    private static final Class<?>[] BOUND_SERVICES = {PurchaseService.class, DownloadService.class};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private int startId;

    public AppHost() throws Exception {
        resetProcessState();
        BackendServer.start();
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
    }

    /** Launches the launcher activity of the manifest, as a tap on the app's icon does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(intent);
    }

    public Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            activities.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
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
            try {
                service(Class.forName(intent.getComponent().getClassName())).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = 0; i < activities.size(); i++) {
            Intent next = shadowOf(activities.get(i).get()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                launch(next);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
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
}
