// Stand-in for the phone: builds nothing, runs the app. It starts the server stand-in, then the
// app's launcher under Robolectric, and acts out a script of touches, one a line, from the file
// named as the first argument ("-" reads standard input):
//   click ID | clicktext TEXT | longclick ID | longclicktext TEXT | press ID | type ID TEXT | enter ID
//   | item ID N | back | walk N | wait | dump | shot FILE
// A touch acts only on a view a user could reach (with a size, on the 360 x 640 dp screen once
// its scrolling parents scroll to it); a tap is a finger's down and up sent to the window in front
// (a long one held past the long-press timeout), and fails when a dialog, a popup or a view drawn
// over it takes it. A failing line names the view and why. `wait` ends with the screen at rest.
// After each line it prints the screen in front and the toasts, dialogs and outside intents
// that came up. With no script it starts the app, waits and dumps the first screen.
package device;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

    public static void main(String[] args) {
        System.setProperty("device.script", args.length > 0 ? args[0] : "");
        Result r = JUnitCore.runClasses(Device.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone.server();
        Phone phone = new Phone().launch();
        phone.waitQuiet();
        report(phone);
        String script = System.getProperty("device.script", "");
        if (script.isEmpty()) {
            System.out.print(phone.dump());
            return;
        }
        BufferedReader in = script.equals("-") ? new BufferedReader(new InputStreamReader(System.in))
                : new BufferedReader(new FileReader(script));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] w = line.split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "click": phone.click(w[1]); break;
                    case "clicktext": phone.clickText(line.substring(line.indexOf(' ') + 1)); break;
                    case "longclick": phone.longClick(w[1]); break;
                    case "longclicktext": phone.longClickText(line.substring(line.indexOf(' ') + 1)); break;
                    case "press": phone.press(w[1]); break;
                    case "type": phone.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "enter": phone.enter(w[1]); break;
                    case "item": phone.item(w[1], Integer.parseInt(w[2])); break;
                    case "back": phone.back(); break;
                    case "walk": phone.walk(Integer.parseInt(w[1])); break;
                    case "wait": phone.waitQuiet(); break;
                    case "dump": System.out.print(phone.dump()); break;
                    case "shot": phone.shot(w[1]); System.out.println("saved " + w[1]); break;
                    default: System.out.println("unknown command: " + w[0]);
                }
            } catch (RuntimeException e) {
                System.out.println("failed: " + e);
            }
            report(phone);
        }
    }

    private static void report(Phone phone) {
        for (String event : phone.events()) System.out.println(event);
        System.out.println("screen: " + (phone.current() == null ? "(none)" : phone.current().getClass().getName()));
    }
}
