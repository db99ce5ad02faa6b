package standin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the phone that runs the app, under Robolectric: it has Bluetooth LE, starts the app
 * from its launcher activity and plays Android's part (screens started, finished and handed their
 * results, the system's "turn Bluetooth on?" prompt, time passing) and the user's (taps, typing).
 */
public class Phone {

    public final Context app = RuntimeEnvironment.getApplication();
    public final List<CoinPulseUnit> units = new ArrayList<>();
    /** The screens open, the top one last, each with the request that started it. */
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    final List<IntentForResult> requests = new ArrayList<>();
    /** The system's "turn Bluetooth on?" request, while it waits for an answer. */
    public IntentForResult bluetoothPrompt;

    public Phone() throws Exception {
        Services.start();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    public void launch() {
        open(new IntentForResult(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1, null));
        settle();
    }

    public Activity screen() {
        return screens.get(screens.size() - 1).get();
    }

    public void tap(int id) {
        screen().findViewById(id).performClick();
        settle();
    }

    public void type(int id, String text) {
        ((EditText) screen().findViewById(id)).setText(text);
        settle();
    }

    public void tapRow(int listId, int position) {
        ListView list = screen().findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        settle();
    }

    public void back() {
        screen().onBackPressed();
        settle();
    }

    /** Turns the phone: Android makes the top screen anew. */
    public void rotate() {
        screens.get(screens.size() - 1).recreate();
        settle();
    }

    public AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Answers the Bluetooth prompt, else the dialog on show. */
    public void answer(boolean yes) {
        if (bluetoothPrompt != null) {
            if (yes) shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            shadowOf(screen()).receiveResult(bluetoothPrompt.intent, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            bluetoothPrompt = null;
        } else if (dialog() != null) {
            dialog().getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        settle();
    }

    /** Lets time pass, the units in range advertising. */
    public void pass(Duration time) {
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /** Runs what is due: the app's messages, its background requests, and the screens it starts and finishes. */
    public void settle() {
        boolean moved;
        do {
            for (CoinPulseUnit unit : units) unit.advertise();
            shadowOf(getMainLooper()).idle();
            moved = follow();
            while (requestsRunning()) {
                moved = true;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        } while (moved || !shadowOf(getMainLooper()).isIdle());
    }

    /** The app's web requests each run on a thread of their own, named by the JVM ("Thread-N"). */
    private static boolean requestsRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.isAlive() && thread.getName().startsWith("Thread-")) return true;
        return false;
    }

    private boolean follow() {
        IntentForResult started = shadowOf(screen()).getNextStartedActivityForResult();
        if (started != null) {
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.intent.getAction())) bluetoothPrompt = started;
            else {
                screens.get(screens.size() - 1).pause();
                open(started);
                ActivityController<? extends Activity> below = screens.get(screens.size() - 2).stop();
                if (below.get().isFinishing()) close(screens.size() - 2);
            }
            return true;
        }
        if (screens.size() > 1 && screen().isFinishing()) {
            ActivityController<? extends Activity> top = screens.get(screens.size() - 1);
            IntentForResult request = requests.get(requests.size() - 1);
            top.pause().stop();
            ActivityController<? extends Activity> below = screens.get(screens.size() - 2);
            if (request.requestCode >= 0)
                shadowOf(below.get()).receiveResult(request.intent, shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
            below.restart().resume();
            close(screens.size() - 1);
            return true;
        }
        return false;
    }

    private void open(IntentForResult request) {
        try {
            Class<? extends Activity> type = Class.forName(request.intent.getComponent().getClassName()).asSubclass(Activity.class);
            screens.add(Robolectric.buildActivity(type, request.intent).setup());
            requests.add(request);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void close(int index) {
        screens.remove(index).destroy();
        requests.remove(index);
    }
}
