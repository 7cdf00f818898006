/*
 * Base for Robolectric tests that drive the banking app through its real screens against a stub
 * bank server, started fresh before each test and stopped after it. Tests start from launch(),
 * fill fields with type(), press buttons with click() and take the started activity with next().
 * The main looper is paused, so each helper idles it to run posted work, and waitFor() polls while
 * HTTP answers arrive on other threads. Socket helpers reroute the app's server URL to a down,
 * slow or answer-dropping server, and text and screenshot helpers read what the screens show.
 */
package com.renverex.mobilebanking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.renverex.mobilebanking.activities.AuthorizationActivity;
import com.renverex.mobilebanking.virgin.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import bankstub.StubServer;

/**
 * Drives the app as a user would, from the launcher activity, against the stub server on the
 * port that res/values names (it_ops_qa). Each test gets a fresh server state.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    /**
     * Credentials of the seed's demo customer, used by signInThroughQuestion() and by the tests.
     */
    protected static final String USERNAME = "demo";
    protected static final String PASSWORD = "Password1";
    /** The seed's answers, by security question id (the server asks one of them at random). */
    private static final String[] ANSWERS = {"Rex", null, "Wellington", "Kelburn", null};

    /**
     * Set by startServer() before each test and stopped by stopServer(); a test may also stop it
     * early.
     */
    protected StubServer server;
    /**
     * Maps each activity built by launch(), next() or rotate() to the controller that built it, so
     * rotate() can recreate it; it is static, so stopServer() clears it to keep tests apart.
     */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT, StubServer.DEFAULT_SEED);
        // The launcher keeps its last instance in a static field; each test starts a new process.
        Field instance = AuthorizationActivity.class.getDeclaredField("sInstance");
        // getDeclaredField reaches the field whatever its access, and setAccessible lifts the
        // access check; a static field takes null as the target object.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
        CONTROLLERS.clear();
    }

    /** Starts the launcher activity and lets the splash screen pass. */
    protected AuthorizationActivity launch() {
        // setup() takes the activity through create, start and resume, so its views exist when
        // this returns.
        ActivityController<AuthorizationActivity> controller = Robolectric.buildActivity(AuthorizationActivity.class).setup();
        CONTROLLERS.put(controller.get(), controller);
        // With the looper paused, idleFor advances the main looper's clock by four seconds and
        // runs every task due in that span, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return controller.get();
    }

    /** Runs the main looper until the condition holds (the HTTP client answers on other threads). */
    protected static void waitFor(Callable<Boolean> condition) {
        // Gives up after 15 seconds of wall time, polling every 20 ms; each turn first runs queued
        // main-thread tasks, so callbacks posted from the HTTP client threads are delivered before
        // the condition is checked.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception from the condition or an interrupted sleep fails the test at once
            // instead of being retried.
            throw new AssertionError(e);
        }
        throw new AssertionError("condition not reached");
    }

    /** Lets pending requests finish, for checks that something did not happen. */
    protected static void settle() {
        // Has no condition: it always spends about 700 ms idling the main looper, so a later check
        // that nothing appeared runs after a late answer would have landed; an interrupt ends it
        // early.
        long end = System.currentTimeMillis() + 700;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick() returns false when the view has no click listener, so this fails on a
        // view that does nothing; the idle then runs what the click posted.
        assertTrue("clickable " + view, view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the given one started, created and resumed as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity can be taken only once; peekNextStartedActivity leaves it queued.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + intent, intent != null && intent.getComponent().getClassName().equals(type.getName()));
        // Building from the captured intent gives the new activity that intent's extras, as the
        // system would.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Points the app at a port where no server listens; returns the server URL it had. */
    protected static String serverDown(Activity activity) throws IOException {
        // Port 0 binds any free port; the try block closes the socket once the app has been
        // pointed at it, so later connections to that port are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            return pointAt(activity, closed);
        }
    }

    /**
     * Points the app at the socket and returns the server URL it had. A socket that never accepts
     * holds requests unanswered until it is closed, which fails them.
     */
    protected static String pointAt(Activity activity, ServerSocket socket) {
        return pointAt(activity, "http://localhost:" + socket.getLocalPort());
    }

    protected static String pointAt(Activity activity, String url) {
        RevMobileApplication app = (RevMobileApplication) activity.getApplication();
        // The old URL is returned so a test can restore it with pointAt(activity, old).
        String old = app.getServerURL();
        app.setServerURL(url);
        return old;
    }

    /** Hands each request that the socket holds to the stub server, whose answer so comes late. */
    protected static void release(ServerSocket stalled) throws IOException {
        // Requests queued on the socket are accepted one by one; once 500 ms pass with none
        // waiting, accept throws the timeout and the socket is closed, so requests made after that
        // fail.
        stalled.setSoTimeout(500);
        try {
            while (true) {
                Socket client = stalled.accept();
                Socket bank = new Socket("localhost", StubServer.DEFAULT_PORT);
                // Two pipes carry the request to the stub server and its answer back, each on its
                // own thread, so this loop does not wait for the exchange to finish.
                pipe(client, bank);
                pipe(bank, client);
            }
        } catch (SocketTimeoutException e) {
            stalled.close();
        }
    }

    /**
     * Hands each request that the socket takes to the stub server, which carries it out, and drops
     * the connection before the answer, as a lost answer would.
     */
    protected static void dropAnswers(ServerSocket socket) {
        // A daemon thread keeps the accept loop from blocking the test or keeping the JVM alive;
        // closing the socket makes accept throw, which ends the loop.
        Thread drop = new Thread(() -> {
            try {
                while (true) {
                    Socket client = socket.accept();
                    try (Socket bank = new Socket("localhost", StubServer.DEFAULT_PORT)) {
                        pipe(client, bank);
                        // Blocks until the stub server sends the first byte of its answer, which
                        // means it has carried out the request; the client is then closed
                        // unanswered, and the try block closes the bank socket.
                        bank.getInputStream().read();
                        client.close();
                    }
                }
            } catch (IOException e) {
                // the socket was closed
            }
        });
        drop.setDaemon(true);
        drop.start();
    }

    private static void pipe(Socket from, Socket to) {
        Thread copy = new Thread(() -> {
            try {
                // transferTo copies until the source reaches end of stream; shutdownOutput then
                // signals end of stream to the receiver but leaves the other direction open, so
                // the stub server sees a whole request and can still answer.
                from.getInputStream().transferTo(to.getOutputStream());
                to.shutdownOutput();
            } catch (IOException e) {
                // the other side closed
            }
        });
        copy.setDaemon(true);
        copy.start();
    }

    /** Recreates an activity that launch() or next() started, as a screen rotation does, and returns the new instance. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T rotate(T activity) {
        // The activity must have come from launch(), next() or rotate(), or the lookup gives null;
        // the old instance's entry stays until the test ends, and the new one is added so it can
        // be rotated again.
        ActivityController<T> controller = (ActivityController<T>) CONTROLLERS.get(activity).recreate();
        CONTROLLERS.put(controller.get(), controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Signs in the demo customer through the login and security question screens. */
    protected AuthorizationActivity signInThroughQuestion() {
        final AuthorizationActivity activity = launch();
        type(activity, R.id.login_edit_text_for_username, USERNAME);
        type(activity, R.id.login_edit_text_for_password, PASSWORD);
        click(activity, R.id.login_button_for_login);
        answerQuestion(activity);
        // Peeking leaves the intent queued, so the caller can still take the next screen with
        // next().
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }

    /** Answers the security question that the screen shows, as the demo customer would. */
    protected static void answerQuestion(final Activity activity) {
        // The question field appears only after the server has answered the login, hence the wait.
        waitFor(() -> activity.findViewById(R.id.security_question_edit_text_for_answer) != null);
        type(activity, R.id.security_question_edit_text_for_answer, answerFor(activity));
        click(activity, R.id.security_question_button_for_continue);
    }

    protected static String answerFor(Activity activity) {
        CharSequence question = ((TextView) activity.findViewById(R.id.security_question_text_view_question)).getText();
        // The question's position in the app's securityQuestions array is used as its id into
        // ANSWERS; a text that is not in the array gives -1 and an ArrayIndexOutOfBoundsException.
        return ANSWERS[java.util.Arrays.asList(activity.getResources().getStringArray(R.array.securityQuestions)).indexOf(question.toString())];
    }

    /** The texts of the dialog shown last, or "" when none is showing. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ShadowDialog keeps returning the latest dialog after it is dismissed, so isShowing tells
        // a closed dialog from an open one.
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    /** All the texts a view tree shows, one per line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // INVISIBLE and GONE views are skipped with their whole subtree, so hidden texts never
        // count; texts come out depth first, each parent before its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views add no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The first view of the type in a view tree, or null. */
    protected static <T> T find(View view, Class<T> type) {
        // The root is checked first, then its children depth first, so the first match of a
        // pre-order walk wins; for a view that is not a ViewGroup the loop ends at once.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Views that a fragment transition removes stay drawn until its animation ends, which needs frames. */
    private static void endTransitions(View view) {
        // clearDisappearingChildren drops the views kept only for a removal animation, so the
        // drawing shows only the layout that stays.
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).clearDisappearingChildren();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endTransitions(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Writes what the window shows to target/screens/NAME.png. */
    protected static File screenshot(View root, String name) throws Exception {
        endTransitions(root);
        // The tree is measured and laid out at exactly 480 by 800 pixels whatever the window size,
        // then drawn into a bitmap of the same size; the class runs with native graphics, so
        // drawing produces real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens on first use; the path is relative to the working
        // directory of the test run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
