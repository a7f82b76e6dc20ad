/*
 * Each action goes through Robolectric's shadow AppWidgetManager and ends with settle(), so by the
 * time a method returns, the widget already shows the result of its fetch. settle runs the main
 * looper, waits for the single background thread that AsyncTask work is sent to, then runs the
 * looper again to deliver the results posted back. The constructor is what sends AsyncTask to that
 * thread, so a test must create its WidgetHost before adding any widget.
 */
package cz.rennelor.wifiteplomer;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Does a launcher's part for TempWidget under Robolectric: binds widgets, opens their set-up screen, taps them. */
class WidgetHost {
    /**
     * One thread runs tasks in the order they were submitted, so waiting for an empty task means
     * every fetch queued before it has finished.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final ShadowAppWidgetManager widgets =
            shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    /**
     * The set-up screen opened by the latest add, kept so that tests can read its result and
     * whether it is finishing.
     */
    TempWidgetConfigureActivity screen;

    WidgetHost() {
        // AsyncTask's work stays on a background thread, one this host can wait for
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Binds a widget, sets it up through its set-up screen as a user would and returns its id. */
    int add(String id, String name, String pass) throws Exception {
        int widgetId = widgets.createWidget(TempWidget.class, R.layout.temp_widget);
        // Lets whatever binding the widget queued run before the set-up screen opens, so that
        // screen starts with nothing still pending.
        settle();
        Intent open = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(RuntimeEnvironment.getApplication(), TempWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        screen = Robolectric.buildActivity(TempWidgetConfigureActivity.class, open).setup().get();
        ((EditText) screen.findViewById(R.id.tempID)).setText(id);
        ((EditText) screen.findViewById(R.id.tempNAME)).setText(name);
        EditText password = screen.findViewById(R.id.tempPASS);
        password.setText(pass);
        ((ViewGroup) password.getParent()).getChildAt(3).performClick();
        settle();
        return widgetId;
    }

    String text(int widgetId) {
        // The widget's root view is cast to TextView, so this only works while the widget layout's
        // root is a single TextView.
        return ((TextView) widgets.getViewFor(widgetId)).getText().toString();
    }

    void tap(int widgetId) throws Exception {
        // Clicking the root view runs the click action the widget set on it; settle then waits for
        // the reload that the click starts.
        widgets.getViewFor(widgetId).performClick();
        settle();
    }

    /** Delivers what is queued, waits for the readings being fetched and shows them. */
    private void settle() throws Exception {
        // The first idle delivers the queued broadcasts and clicks that start the fetches, the
        // wait lets the fetches finish, and the second idle runs the results they post back to the
        // main thread.
        shadowOf(Looper.getMainLooper()).idle();
        background.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
