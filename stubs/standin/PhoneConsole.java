package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

/*
 * The README's start command: runs the app on the phone stand-in, with the services stand-in up and
 * one unit, I0123, in range and in programming mode; prints each screen and takes the user's commands from standard input.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneConsole {

    static final String HELP = "Commands: tap <id> [row] | type <id> <text> | yes | no | back | wait <seconds> | quit"
            + " (each takes a second of the phone's time)";

    Phone phone;

    @Test
    public void run() throws Exception {
        phone = new Phone();
        CoinPulseUnit unit = new CoinPulseUnit("I0123", "00:11:22:33:44:55");
        unit.settings.put(CoinPulseUnit.FLAG, new byte[]{1});
        phone.units.add(unit);
        phone.launch();
        print();
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split(" +", 3);
            try {
                switch (words[0]) {
                    case "tap":
                        if (words.length > 2) phone.tapRow(id(words[1]), Integer.parseInt(words[2]));
                        else phone.tap(id(words[1]));
                        break;
                    case "type":
                        phone.type(id(words[1]), words.length > 2 ? words[2] : "");
                        break;
                    case "yes":
                    case "no":
                        phone.answer(words[0].equals("yes"));
                        break;
                    case "back":
                        phone.back();
                        break;
                    case "wait":
                        phone.pass(Duration.ofSeconds(Long.parseLong(words[1])));
                        break;
                    default:
                        System.out.println(HELP);
                        continue;
                }
                phone.pass(Duration.ofSeconds(1));
            } catch (RuntimeException e) {
                System.out.println("Can't: " + e);
            }
            print();
        }
    }

    int id(String name) {
        int id = phone.app.getResources().getIdentifier(name, "id", phone.app.getPackageName());
        if (id == 0 || phone.screen().findViewById(id) == null) throw new IllegalArgumentException("no " + name + " on this screen");
        return id;
    }

    void print() {
        Activity screen = phone.screen();
        StringBuilder out = new StringBuilder("\n== " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")"
                + (screen.isFinishing() ? ", closed" : "") + "\n");
        describe(screen.getWindow().getDecorView(), out, "  ");
        AlertDialog dialog = phone.dialog();
        if (phone.bluetoothPrompt != null) out.append("  ! An app wants to turn on Bluetooth. [yes/no]\n");
        else if (dialog != null)
            out.append("  ! ").append(shadowOf(dialog).getTitle()).append(": ").append(shadowOf(dialog).getMessage()).append(" [yes]\n");
        System.out.print(out);
    }

    void describe(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String name = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            out.append(indent).append("[").append(name).append("]\n");
            for (int row = 0; row < list.getCount(); row++) {
                StringBuilder line = new StringBuilder();
                describe(list.getAdapter().getView(row, null, list), line, "");
                out.append(indent).append("  row ").append(row).append(": ").append(line.toString().replace("\n", " ")).append("\n");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out, indent);
        } else if (name != null) {
            String shown;
            if (view instanceof EditText) shown = "\"" + ((EditText) view).getText() + "\" (" + ((EditText) view).getHint() + ")";
            else if (view instanceof CompoundButton) shown = ((TextView) view).getText() + ": " + (((CompoundButton) view).isChecked() ? "on" : "off");
            else if (view instanceof TextView) shown = ((TextView) view).getText().toString();
            else if (view instanceof ImageButton) shown = "(button)";
            else if (view instanceof ProgressBar) shown = "(working...)";
            else if (view instanceof ImageView && view.getBackground() != null && shadowOf(view.getBackground()).getCreatedFromResId() > 0)
                shown = "(" + view.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId()) + ")";
            else return;
            out.append(indent).append("[").append(name).append("] ").append(shown).append("\n");
        }
    }
}
