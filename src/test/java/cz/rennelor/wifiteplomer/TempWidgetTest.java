/*
 * Tests drive TempWidget and its set-up screen end to end under Robolectric. Before each test a
 * thermometer data file is written and served over HTTPS by ThermoService, and a WidgetHost is
 * made that binds, configures and taps widgets and waits for their background fetches. The
 * assertions then read the saved preferences, the set-up screen's broadcast and activity result,
 * and the text each widget shows. ThermoService rereads the file at every request, so a test can
 * rewrite it partway through to change what the next fetch returns.
 */
package cz.rennelor.wifiteplomer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ThermoService;

@RunWith(RobolectricTestRunner.class)
public class TempWidgetTest {
    /**
     * The application Robolectric creates for each test; its shared preferences and its record of
     * sent broadcasts are what the assertions read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Path data;
    private HttpServer service;
    private WidgetHost host;

    @Before
    public void startService() throws Exception {
        data = Files.createTempFile("thermometers", ".txt");
        // Thermometer 1001 has a fourth field, humidity 40, and 1002 has none, so the service
        // answers 1002 without a humi value; the passwords here are the ones host.add must pass to
        // get a reading.
        Files.writeString(data, "1001 heslo1 21.5 40\n1002 heslo2 -3.2\n", StandardCharsets.UTF_8);
        // HTTPS alone, at the address that stubs/hosts gives thermo-service.example
        service = ThermoService.start(443, data);
        host = new WidgetHost();
    }

    @After
    public void stopService() throws Exception {
        service.stop(0);
        // The file is created anew for every test, so it is deleted after each one.
        Files.delete(data);
    }

    @Test
    public void setUpScreenStoresThermometerAndUpdatesWidget() throws Exception {
        int widgetId = host.add("1001", "Obývák", "heslo1");

        // stored where the widget reads them
        SharedPreferences prefs = app.getSharedPreferences(TempWidget.SHARED_PREFS, Context.MODE_PRIVATE);
        // Each key is a prefix constant joined with the widget id, so every widget has its own
        // three entries and two widgets never overwrite each other.
        assertEquals("1001", prefs.getString(TempWidget.TEMP_ID + widgetId, null));
        assertEquals("Obývák", prefs.getString(TempWidget.TEMP_NAME + widgetId, null));
        assertEquals("heslo1", prefs.getString(TempWidget.TEMP_PASS + widgetId, null));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the latest broadcast is checked, so the update request must be the last thing the
        // set-up screen sends.
        Intent update = sent.get(sent.size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(TempWidget.class.getName(), update.getComponent().getClassName());
        assertArrayEquals(new int[] {widgetId}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        assertEquals(Activity.RESULT_OK, shadowOf(host.screen).getResultCode());
        // The default of -1 makes the check fail when the result intent lacks the id, since widget
        // ids are not negative.
        assertEquals(widgetId, shadowOf(host.screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(host.screen.isFinishing());
    }

    @Test
    public void setUpScreenWithoutWidgetIdIsCanceled() {
        // The intent carries no EXTRA_APPWIDGET_ID, so the screen has no widget to set up and must
        // cancel and finish without asking for input.
        Activity screen = Robolectric.buildActivity(TempWidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).setup().get();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void widgetsShowTheirOwnThermometerWithOrWithoutHumidity() throws Exception {
        int living = host.add("1001", "Obývák", "heslo1");
        int outside = host.add("1002", "Venku", "heslo2");

        // The name, then the temperature with ºC, then the humidity with " %", one per line; 1002
        // has no humidity in the data file, so its widget shows two lines only.
        assertEquals("Obývák\n21.5ºC\n40 %", host.text(living));
        assertEquals("Venku\n-3.2ºC", host.text(outside));
    }

    @Test
    public void failuresAreShown() throws Exception {
        // 9999 matches no line of the data file, so the service answers status 0; 1001 with "jine"
        // matches the ID but not the password, so it answers status 1, and each status has its own
        // message.
        assertEquals("Teploměr\n neexistuje", host.text(host.add("9999", "Sklep", "heslo1")));
        assertEquals("Špatné\n heslo", host.text(host.add("1001", "Obývák", "jine")));

        // With the server stopped the request cannot connect at all, which the widget shows as a
        // third, separate message.
        service.stop(0);
        assertEquals("Nedostupný internet", host.text(host.add("1001", "Obývák", "heslo1")));
    }

    @Test
    public void tapReloadsTheReading() throws Exception {
        int widgetId = host.add("1001", "Obývák", "heslo1");
        // The running service reads this new content on the next request, so only the fetch
        // started by the tap can see 23.0 and 45.
        Files.writeString(data, "1001 heslo1 23.0 45\n", StandardCharsets.UTF_8);

        host.tap(widgetId);

        assertEquals("Znovunačítám...", ShadowToast.getTextOfLatestToast());
        assertEquals("Obývák\n23.0ºC\n45 %", host.text(widgetId));
    }
}
