/*
 * Runs as a JUnit test only so that Robolectric can host the widgets; it asserts nothing. It
 * prints each widget's set-up result and text, then sleeps so the data file can be edited, then
 * taps each widget and prints the toast and the new text.
 */
package cz.rennelor.wifiteplomer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does a launcher's part, under Robolectric, for each thermometer in
 * -Dthermometers="ID:name:password;ID:name:password", then taps each widget after -DtapAfter seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetHostExample {

    @Test
    public void run() throws Exception {
        WidgetHost host = new WidgetHost();
        List<Integer> widgetIds = new ArrayList<>();
        // Without -Dthermometers, getProperty returns null and the run fails at once.
        for (String thermometer : System.getProperty("thermometers").split(";")) {
            // A limit of 3 keeps any colons in the password, so "1001:Obývák:a:b" gives the
            // password "a:b"; an ID or name cannot contain a colon.
            String[] fields = thermometer.split(":", 3);
            int widgetId = host.add(fields[0], fields[1], fields[2]);
            widgetIds.add(widgetId);
            System.out.println("Widget " + widgetId + ": set-up screen returned "
                    + (shadowOf(host.screen).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                    + ", shows:\n" + host.text(widgetId) + "\n");
        }
        // When -DtapAfter is missing it defaults to 0, so the taps follow the set-up at once.
        long tapAfter = Long.getLong("tapAfter", 0);
        System.out.println("Tapping the widgets in " + tapAfter + " s: change the data file now to see them reload.\n");
        Thread.sleep(tapAfter * 1000);
        for (int widgetId : widgetIds) {
            host.tap(widgetId);
            System.out.println("Tapped widget " + widgetId + ": toast \"" + ShadowToast.getTextOfLatestToast()
                    + "\", shows:\n" + host.text(widgetId) + "\n");
        }
    }
}
