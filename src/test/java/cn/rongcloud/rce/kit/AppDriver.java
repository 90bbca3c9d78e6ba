package cn.rongcloud.rce.kit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.joda.time.Period;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import cn.rongcloud.rce.ServerSettingAddress;
import com.brivario.schedule.meeting.MeetingOrderActivity;
import com.brivario.schedule.widget.scheduleview.widget.ScheduleView;
import standin.appserver.AppServer;
import standin.media.MediaProvider;

/**
 * Drives the app as a user does, under Robolectric and against the stand-in servers: starts the servers and
 * points the app at them, launches the launcher, follows the screens the app starts, types into and presses the
 * screens' own views, and shows what a screen shows (its visible texts, and a PNG of it).
 * The main looper is paused: waiting idles it and advances its clock while the app's background threads run.
 */
public final class AppDriver {

    private static final long DEFAULT_WAIT_MILLIS = 60_000;

    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private ActivityController<? extends Activity> shown; // the resumed screen; those under it are stopped
    // a screen started for a result: who asked, with its request; once it finishes, its answer on the way back
    private final Map<ActivityController<? extends Activity>, Result> asked = new HashMap<>();
    private final List<Result> answers = new ArrayList<>();
    private boolean deviceInChinese;
    private MediaProvider mediaStore;

    /** Starts the stand-in servers and sets the server setting to them; call before the app is created. */
    public static String startServers() {
        // The platform's default handler, which the app's crash handler hands on to: here it reports the crash.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                System.err.println("uncaught on " + thread.getName() + ":");
                e.printStackTrace();
            });
        }
        // The device's media player opens any sound the app plays (Robolectric's needs each source's info).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
        retrofitAsOnAndroid();
        // A phone's external storage is mounted (Robolectric's reports it unmounted).
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        String base = AppServer.start();
        System.setProperty(ServerSettingAddress.SETTING, base);
        return base;
    }

    /**
     * Retrofit answers on the main thread on Android, which it tells once, when its Platform loads, by the VM's
     * name; a JVM gives another name, so it would answer on OkHttp's threads. The name is Android's only while the
     * Platform loads: other libraries (OkHttp) read it too and must see the JVM.
     */
    private static void retrofitAsOnAndroid() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppDriver.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** The app's Application (created on first use), on a device set to Chinese, the language of values/. */
    public Application app() {
        if (!deviceInChinese) {
            deviceInChinese = true;
            RuntimeEnvironment.setQualifiers("+zh-rCN");
        }
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Lets the main looper run what is due, advancing its clock a little, while background work goes on. A window whose
     * views wait for a layout pass is given one, as the display's next frame would run it (a view that asks for layout
     * during a pass is laid out only in a later one, which here nothing else may schedule).
     */
    public void idle() {
        settle();
        for (ActivityController<? extends Activity> controller : controllers) {
            requestPass(controller.get().getWindow().peekDecorView());
        }
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            requestPass(dialog.getWindow().peekDecorView());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * As the activity manager does: a finishing screen is paused, stopped and destroyed, and the one under it, when
     * it was the one shown, is restarted and resumed. The last screen, finishing as it starts the next one, stays
     * paused until that one shows (the app does not go to the background in between). A screen started for a result
     * hands its result code (RESULT_CANCELED unless it set one) and data to the screen that asked, with its request
     * code, before that one resumes.
     */
    private void settle() {
        for (int i = controllers.size() - 1; i >= 0; i = Math.min(i, controllers.size()) - 1) {
            ActivityController<? extends Activity> controller = controllers.get(i);
            if (!controller.get().isFinishing() && !controller.get().isDestroyed()) {
                continue;
            }
            if (controllers.size() == 1 && shadowOf(app()).peekNextStartedActivity() != null) {
                if (controller == shown) {
                    controller.pause();
                    shown = null;
                }
                continue;
            }
            controllers.remove(i);
            controller.close();
            Result request = asked.remove(controller);
            if (request != null) {
                answers.add(new Result(request.to, request.who, request.requestCode,
                        shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent()));
            }
        }
        if (shown != null && !controllers.contains(shown)) {
            shown = controllers.isEmpty() ? null : controllers.get(controllers.size() - 1);
            if (shown != null) {
                shown.restart();
                for (Result answer : new ArrayList<>(answers)) {
                    if (answer.to == shown) {
                        shadowOf(shown.get()).internalCallDispatchActivityResult(answer.who, answer.requestCode,
                                answer.code, answer.data);
                    }
                    if (answer.to == shown || !controllers.contains(answer.to)) {
                        answers.remove(answer);
                    }
                }
                shown.resume();
                shown.get().getWindow().getDecorView().setVisibility(View.VISIBLE);
            }
        }
    }

    /** Presses back on the screen shown, and returns the screen shown then. */
    public Activity back() {
        shown.get().onBackPressed();
        idle();
        return shown == null ? null : shown.get();
    }

    /**
     * Turns the device a quarter (portrait to landscape, or back): the screen shown, which takes no configuration
     * change itself, is saved, destroyed and made anew from what it saved, as the system does; returns the new screen.
     */
    public Activity rotate() {
        boolean landscape = app().getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(landscape ? "+port" : "+land");
        shown.configurationChange();
        if (!shown.get().getWindow().getDecorView().isAttachedToWindow()) {
            shown.visible(); // the new screen's window, which the activity manager shows as it resumes
        }
        idle();
        return shown.get();
    }

    private static void requestPass(View decor) {
        if (decor != null && decor.isLayoutRequested() && decor.getParent() != null) {
            decor.getParent().requestLayout();
        }
    }

    /** Scrolls the day view to the time, taps its slot there and opens the new-meeting form on it, as the user does. */
    public Activity newMeetingAt(ScheduleView day, int hour, int minute) {
        float y = day.timeToDistance(Period.hours(hour).withMinutes(minute), 0);
        ((View) day.getParent()).scrollTo(0, (int) y - 30);
        idle();
        long t = SystemClock.uptimeMillis();
        day.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        day.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, y, 0));
        idle();
        click(day.getEditView());
        return follow(MeetingOrderActivity.class);
    }

    /** Idles while drawing the screen as the display does, so what moves only when drawn (a drawer sliding in)
     * gets to its end. */
    public void drawFrames(Activity activity) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            idle();
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Idles until the condition holds; fails after the default wait. */
    public void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + DEFAULT_WAIT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screens " + screens() + ")");
            }
            idle();
        }
    }

    /** The screens started and not destroyed, bottom to top, the one shown marked with a star. */
    private String screens() {
        StringBuilder names = new StringBuilder();
        for (ActivityController<? extends Activity> controller : controllers) {
            names.append(' ').append(controller.get().getClass().getSimpleName()).append(controller == shown ? "*" : "");
        }
        return names.toString().trim();
    }

    /** Starts the launcher activity as the home screen does. */
    public Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        if (intent == null) {
            throw new AssertionError("the manifest names no launcher");
        }
        return start(intent);
    }

    /**
     * Creates, starts and resumes the activity the intent names (or resolves to), over the screen shown, which is the
     * one that asked when the app started it for a result. As the activity manager does with the intent's flags:
     * CLEAR_TASK finishes the screens under the new one; CLEAR_TOP, with a screen of that class open, finishes those
     * above it, and it takes the intent: through onNewIntent when single-top (SINGLE_TOP, or a launch mode other
     * than standard), else finished too and made anew.
     */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        Result request = requestOf(intent);
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                throw new AssertionError("no activity for " + intent);
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            intent = new Intent(intent).setComponent(component);
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<? extends Activity> existing = clear(intent, component);
            if (existing != null) {
                if (existing == shown) {
                    existing.pause();
                }
                existing.newIntent(intent);
                if (existing == shown) {
                    existing.resume();
                }
                idle();
                return existing.get();
            }
            // The screen shown pauses before the new one resumes, and stops (its window hidden) once it has.
            ActivityController<? extends Activity> under = shown;
            if (under != null) {
                under.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            if (under != null) {
                under.stop();
                under.get().getWindow().getDecorView().setVisibility(View.INVISIBLE);
            }
            controllers.add(controller);
            if (request != null && under != null) {
                asked.put(controller, new Result(under, request.who, request.requestCode, 0, null));
            }
            shown = controller;
            idle();
            return controller.get();
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new AssertionError("no class for " + component, e);
        }
    }

    /** Finishes what the intent's CLEAR_TASK or CLEAR_TOP clears (see start); returns the screen taking it, or null. */
    private ActivityController<? extends Activity> clear(Intent intent, ComponentName component)
            throws PackageManager.NameNotFoundException {
        int flags = intent.getFlags();
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity screen = controllers.get(i).get();
            if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                screen.finish(); // CLEAR_TASK goes with NEW_TASK
            } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    && screen.getClass().getName().equals(component.getClassName())) {
                for (int above = controllers.size() - 1; above > i; above--) {
                    controllers.get(above).get().finish();
                }
                if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                        || app().getPackageManager().getActivityInfo(component, 0).launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
                    return controllers.get(i);
                }
                screen.finish();
                return null;
            }
        }
        return null;
    }

    /** A result asked for: the screen that asked (and the fragment in it, if any) and the request code; or answered. */
    private record Result(ActivityController<? extends Activity> to, String who, int requestCode, int code,
            Intent data) {
    }

    /**
     * The request the app started the intent with, as the instrumentation logged it, or null when it asked for no
     * result (or the test made the intent).
     */
    private static Result requestOf(Intent intent) {
        try {
            java.lang.reflect.Method logged = ShadowInstrumentation.class
                    .getDeclaredMethod("getTargetAndRequestCodeForIntent", Intent.class);
            logged.setAccessible(true);
            Object request = logged.invoke(Shadow.extract(
                    ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()), intent);
            java.lang.reflect.Field who = request.getClass().getDeclaredField("target");
            java.lang.reflect.Field code = request.getClass().getDeclaredField("requestCode");
            who.setAccessible(true);
            code.setAccessible(true);
            return code.getInt(request) < 0 ? null
                    : new Result(null, (String) who.get(request), code.getInt(request), 0, null);
        } catch (java.lang.reflect.InvocationTargetException e) {
            return null; // not started by the app
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity the app starts, once it has asked for one, created and resumed. */
    public Activity follow() {
        Intent[] next = new Intent[1];
        waitFor("the app to start an activity", () -> (next[0] = nextStarted()) != null);
        return start(next[0]);
    }

    /** Follows started activities until one of the given type shows. */
    public <T extends Activity> T follow(Class<T> type) {
        long end = System.currentTimeMillis() + DEFAULT_WAIT_MILLIS;
        while (System.currentTimeMillis() < end) {
            Intent next = nextStarted();
            if (next == null) {
                idle();
                continue;
            }
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return type.cast(start(next));
            }
            if (next.getComponent() != null && isActivity(next.getComponent())) {
                start(next);
            }
        }
        throw new AssertionError("timed out waiting for " + type.getSimpleName());
    }

    /** Creates and starts the service of the given type that the app asked to start (Robolectric runs none itself). */
    public <T extends Service> T followService(Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedService();
            if (intent == null) {
                throw new AssertionError("the app started no " + type.getSimpleName());
            }
        } while (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()));
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, services.size() + 1);
        services.add(controller);
        idle();
        return controller.get();
    }

    /**
     * Gives the app the microphone, camera and overlay permissions, and the device a front camera (calls and meetings
     * need them).
     */
    public void grantMediaDevices() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA);
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        android.hardware.camera2.CameraCharacteristics front =
                org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(android.hardware.camera2.CameraCharacteristics.LENS_FACING,
                android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(front).set(android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(app().getSystemService(android.hardware.camera2.CameraManager.class)).addCamera("1", front);
    }

    /** Puts the picture into the device's media store (standin.media.MediaProvider), where the album lists it. */
    public void addToMediaStore(File picture, String mimeType) {
        if (mediaStore == null) {
            mediaStore = Robolectric.setupContentProvider(MediaProvider.class, android.provider.MediaStore.AUTHORITY);
        }
        mediaStore.add(picture, mimeType);
    }

    /** The intent of the next activity the app asked to start, or null; it is taken. */
    public Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    private boolean isActivity(ComponentName component) {
        try {
            app().getPackageManager().getActivityInfo(component, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Finishes and destroys every activity this driver created (as leaving them does, so their onDestroy sees
     * isFinishing). */
    public void close() {
        for (ActivityController<? extends Activity> controller : controllers) {
            try {
                controller.get().finish();
                controller.close();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        controllers.clear();
        shown = null;
        for (ServiceController<? extends Service> controller : services) {
            try {
                controller.destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        services.clear();
    }

    // ---- the way in ----

    /** Launches the app, agrees to the privacy policy when asked, and returns the screen the launcher opens. */
    public Activity launchPastPrivacy() {
        launch();
        Dialog privacy = dialog();
        if (privacy != null && privacy.findViewById(R.id.popup_dialog_btn_yes) != null) {
            click(privacy.findViewById(R.id.popup_dialog_btn_yes));
        }
        return follow();
    }

    /**
     * On the login screen: types the mobile number, asks for a code, types the code the stand-in sent (or the
     * given one), ticks the agreement and presses the login button.
     */
    public void submitMobileLogin(Activity login, String mobile, String wrongCode) {
        type(view(login, R.id.et_login_mobile), mobile);
        click(view(login, R.id.btn_login_get_code));
        waitFor("the login code", () -> AppServer.lastCode(mobile) != null);
        type(view(login, R.id.et_login_msg_code), wrongCode != null ? wrongCode : AppServer.lastCode(mobile));
        ((android.widget.CheckBox) view(login, R.id.cb_agreement)).setChecked(true);
        click(view(login, R.id.btn_login));
    }

    /** From a fresh start to the main screen, logged in with the mobile number. */
    public Activity loginToMain(String mobile) {
        Activity login = launchPastPrivacy();
        submitMobileLogin(login, mobile, null);
        return follow();
    }

    /** On the main screen: taps the avatar bar and lets the drawer slide open. */
    public void openDrawer(Activity main) {
        click(((ViewGroup) view(main, R.id.main_title_bar)).getChildAt(0));
        androidx.drawerlayout.widget.DrawerLayout drawer = view(main, R.id.drawer_layout);
        waitFor("the drawer to open", () -> {
            draw(main);
            return drawer.isDrawerOpen(view(main, R.id.nav_view));
        });
    }

    /** The message with this uid once the IM client holds it (e.g. one the stand-in delivered with sendAs). */
    public io.rong.imlib.model.Message message(String uid) {
        io.rong.imlib.model.Message[] got = new io.rong.imlib.model.Message[1];
        waitFor("message " + uid, () -> {
            io.rong.imlib.RongIMClient.getInstance().getMessageByUid(uid,
                    new io.rong.imlib.RongIMClient.ResultCallback<io.rong.imlib.model.Message>() {
                        @Override
                        public void onSuccess(io.rong.imlib.model.Message message) {
                            got[0] = message;
                        }

                        @Override
                        public void onError(io.rong.imlib.RongIMClient.ErrorCode e) {
                        }
                    });
            idle();
            return got[0] != null;
        });
        return got[0];
    }

    // ---- acting on a screen ----

    public <V extends View> V view(Activity activity, int id) {
        V view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError(activity.getClass().getSimpleName() + " shows no view "
                    + activity.getResources().getResourceEntryName(id));
        }
        return view;
    }

    public void type(EditText field, String text) {
        requireShown(field, "type into");
        field.requestFocus();
        field.setText(text);
        idle();
    }

    public void click(View view) {
        requireShown(view, "click");
        // As in a tap, the view is pressed while its click runs (listeners tell a user's tap by isPressed); a check
        // box or switch handles the tap by toggling, which its change listener sees.
        view.setPressed(true);
        boolean handled = view.performClick();
        view.setPressed(false);
        if (!handled && !(view instanceof android.widget.Checkable)) {
            throw new AssertionError("nothing handled the click on " + describe(view));
        }
        idle();
    }

    /** Taps the middle of a view that takes touches rather than clicks (a floating window), as a finger does. */
    public void tap(View view) {
        requireShown(view, "tap");
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * A user taps only what he sees: the view is shown (it and its parents visible, in a window), has a width and a
     * height, and some of it lies inside its window. A view that changed (shown, or just added in a dialog) is given
     * the frames that lay it out first.
     */
    private void requireShown(View view, String action) {
        layOut(view);
        android.graphics.Rect onScreen = new android.graphics.Rect();
        if (!view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0 || !view.getGlobalVisibleRect(onScreen)) {
            throw new AssertionError("can't " + action + " " + describe(view) + ": not visible on the screen (shown "
                    + view.isShown() + ", " + view.getWidth() + "x" + view.getHeight() + " px, on screen "
                    + onScreen.toShortString() + ")");
        }
    }

    /**
     * Gives a shown view that changed, or whose window did, the frames that lay it out: a list whose data changed
     * gives its rows no position until it is laid out again.
     */
    private void layOut(View view) {
        settle(); // a screen the test finished is gone
        if (view.isShown() && (view.isLayoutRequested() || view.getRootView().isLayoutRequested())) {
            requestPass(view.getRootView()); // its window may be one this driver did not start (a popup)
        }
        for (long end = System.currentTimeMillis() + 3000; view.isShown() && (view.isLayoutRequested()
                || view.getRootView().isLayoutRequested() || view.getWidth() <= 0 || view.getHeight() <= 0)
                && System.currentTimeMillis() < end; ) {
            idle();
        }
    }

    /**
     * Clicks the view showing the text, or the nearest parent that takes clicks (a list row, a menu item); on a
     * Compose screen, the node that takes clicks around the text (or around the view showing it).
     */
    public void clickText(View root, String text) {
        View view = find(root, text);
        View target = view;
        while (target != null && !target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        if (target != null && target.hasOnClickListeners()) {
            click(target);
            return;
        }
        float[] at = null;
        if (view != null) {
            int[] xy = new int[2];
            view.getLocationInWindow(xy);
            at = new float[] {xy[0] + view.getWidth() / 2f, xy[1] + view.getHeight() / 2f};
        }
        androidx.compose.ui.semantics.SemanticsNode node = clickable(root, text, at);
        if (node == null) {
            throw new AssertionError("no \"" + text + "\" to click");
        }
        ((kotlin.jvm.functions.Function0<?>) node.getConfig()
                .get(androidx.compose.ui.semantics.SemanticsActions.INSTANCE.getOnClick()).getAction()).invoke();
        idle();
    }

    private static androidx.compose.ui.semantics.SemanticsNode clickable(View view, String text, float[] at) {
        if (view instanceof androidx.compose.ui.platform.ViewRootForTest) {
            androidx.compose.ui.semantics.SemanticsNode found = clickable(((androidx.compose.ui.platform.ViewRootForTest)
                    view).getSemanticsOwner().getUnmergedRootSemanticsNode(), text, at, null);
            if (found != null) {
                return found;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                androidx.compose.ui.semantics.SemanticsNode found = clickable(((ViewGroup) view).getChildAt(i), text, at);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The node (or its nearest ancestor, given as clickable) taking clicks that shows the text or covers the point. */
    private static androidx.compose.ui.semantics.SemanticsNode clickable(androidx.compose.ui.semantics.SemanticsNode node,
            String text, float[] at, androidx.compose.ui.semantics.SemanticsNode clickable) {
        androidx.compose.ui.semantics.SemanticsConfiguration config = node.getConfig();
        androidx.compose.ui.geometry.Rect bounds = node.getBoundsInWindow();
        if (at != null && !(at[0] >= bounds.getLeft() && at[0] <= bounds.getRight() && at[1] >= bounds.getTop()
                && at[1] <= bounds.getBottom())) {
            return null;
        }
        if (config.contains(androidx.compose.ui.semantics.SemanticsActions.INSTANCE.getOnClick())) {
            clickable = node;
        }
        for (androidx.compose.ui.semantics.SemanticsNode child : node.getChildren()) {
            androidx.compose.ui.semantics.SemanticsNode found = clickable(child, text, at, clickable);
            if (found != null) {
                return found;
            }
        }
        if (at != null) {
            return clickable;
        }
        if (config.contains(androidx.compose.ui.semantics.SemanticsProperties.INSTANCE.getText())) {
            for (Object shown : config.get(androidx.compose.ui.semantics.SemanticsProperties.INSTANCE.getText())) {
                if (text.equals(shown.toString())) {
                    return clickable;
                }
            }
        }
        return null;
    }

    /** Clicks the clickable part of a text whose words contain the given text. */
    public void clickSpan(TextView view, String text) {
        CharSequence content = view.getText();
        if (content instanceof Spanned) {
            Spanned spanned = (Spanned) content;
            for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                String words = spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString();
                if (words.contains(text)) {
                    span.onClick(view);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no link \"" + text + "\" in " + describe(view));
    }

    /**
     * Clicks what shows the text as a user taps it, in the dialog over the screen first: the nearest view from the
     * text up that takes clicks, or the row of a list it sits in.
     */
    public void clickText(Activity activity, String text) {
        layOut(activity.getWindow().getDecorView()); // so a list's rows show their data
        Dialog dialog = dialog();
        View found = dialog != null && dialog.getWindow() != null ? find(dialog.getWindow().getDecorView(), text) : null;
        if (found == null) {
            found = find(activity.getWindow().getDecorView(), text);
        }
        if (found == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts(activity));
        }
        while (!found.hasOnClickListeners() && found.getParent() instanceof View) {
            if (found.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) found.getParent();
                requireShown(found, "click");
                int position = list.getPositionForView(found);
                list.performItemClick(found, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
            found = (View) found.getParent();
        }
        click(found);
    }

    /** Long-presses the view showing exactly this text, or its nearest parent that takes long presses. */
    public void longClickText(Activity activity, String text) {
        View found = find(activity.getWindow().getDecorView(), text);
        if (found == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts(activity));
        }
        while (!found.isLongClickable() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        requireShown(found, "long-press");
        if (!found.performLongClick()) {
            throw new AssertionError("nothing handled the long press on " + describe(found));
        }
        idle();
    }

    /** The view showing the text that lies on the screen (the one a user sees), else the first one set visible. */
    private static View find(View view, String text) {
        List<View> found = new ArrayList<>();
        find(view, text, found);
        for (View each : found) {
            if (each.getWidth() > 0 && each.getHeight() > 0 && each.getGlobalVisibleRect(new android.graphics.Rect())) {
                return each;
            }
        }
        return found.isEmpty() ? null : found.get(0);
    }

    private static void find(View view, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /** The dialog the app shows last, if it is showing. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The view of this id in the dialog shown last, once a dialog shows it (one may show after background work). */
    @SuppressWarnings("unchecked")
    public <V extends View> V dialogView(int id) {
        View[] found = new View[1];
        waitFor("a dialog with view " + id, () -> dialog() != null && (found[0] = dialog().findViewById(id)) != null);
        return (V) found[0];
    }

    /** Clicks what shows the text in the dialog shown last, once a dialog shows it. */
    public void clickInDialog(String text) {
        waitFor("a dialog showing " + text, () -> dialog() != null && find(dialog().getWindow().getDecorView(), text) != null);
        clickText(dialog().getWindow().getDecorView(), text);
    }

    public String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // ---- what a screen shows ----

    /** The texts a user sees on the screen, top to bottom, and those of the dialog over it. */
    public List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** The visible text view under the root that shows exactly the text, or null. */
    public static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText();
            if ((shown == null || shown.length() == 0) && view instanceof EditText && text.getHint() != null) {
                shown = "[" + text.getHint() + "]";
            }
            if (shown != null && shown.toString().trim().length() > 0) {
                texts.add(shown.toString().trim());
            }
        }
        if (view instanceof androidx.compose.ui.platform.ViewRootForTest) {
            collect(((androidx.compose.ui.platform.ViewRootForTest) view).getSemanticsOwner()
                    .getUnmergedRootSemanticsNode(), texts);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen once as the display would, so views that move on while drawn (a drawer sliding) go on. */
    public void draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888)));
    }

    /** The texts of a Compose screen's nodes, as its semantics tell them. */
    private static void collect(androidx.compose.ui.semantics.SemanticsNode node, List<String> texts) {
        androidx.compose.ui.semantics.SemanticsConfiguration config = node.getConfig();
        if (config.contains(androidx.compose.ui.semantics.SemanticsProperties.INSTANCE.getText())) {
            for (Object text : config.get(androidx.compose.ui.semantics.SemanticsProperties.INSTANCE.getText())) {
                texts.add(text.toString().trim());
            }
        }
        for (androidx.compose.ui.semantics.SemanticsNode child : node.getChildren()) {
            collect(child, texts);
        }
    }

    /** Prints what the screen shows and writes target/screens/{name}.png. */
    public void show(Activity activity, String name) {
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName());
        for (String text : texts(activity)) {
            System.out.println("   " + text.replace('\n', ' '));
        }
        File file = png(activity, name);
        System.out.println("   (" + file.getPath() + ")");
    }

    /** Draws the screen, with the dialog over it, into target/screens/{name}.png. */
    public File png(Activity activity, String name) {
        View decor = activity.getWindow().getDecorView();
        int width = Math.max(1, decor.getWidth());
        int height = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        Dialog dialog = dialogOf(activity);
        if (dialog != null && dialog.getWindow() != null) {
            View dialogDecor = dialog.getWindow().getDecorView();
            canvas.drawColor(0x66000000);
            canvas.save();
            canvas.translate(Math.max(0, (width - dialogDecor.getWidth()) / 2f),
                    Math.max(0, (height - dialogDecor.getHeight()) / 2f));
            dialogDecor.draw(canvas);
            canvas.restore();
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError("can't write " + file, e);
        }
        return file;
    }

    /**
     * The dialog showing last over this activity (or over any, when not an activity's), or null: a dialog of
     * another activity (one left behind, or finished and not yet destroyed) is hidden with that activity's window
     * on a device.
     */
    private static Dialog dialogOf(Activity activity) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            android.content.Context context = dialog.getContext();
            while (!(context instanceof Activity) && context instanceof android.content.ContextWrapper) {
                context = ((android.content.ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && (context == activity || !(context instanceof Activity))) {
                return dialog;
            }
        }
        return null;
    }

    private static String describe(View view) {
        try {
            return view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return view.getClass().getSimpleName();
        }
    }
}
