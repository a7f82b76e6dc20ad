/*
 * Configuration screen shown when a widget is placed. It collects a device ID, label and password,
 * stores them under keys suffixed with the widget's ID, and asks TempWidget to refresh that
 * widget. The result is set to cancelled before any input, so leaving without saving tells the
 * host to drop the widget. addTempID saves the values, switches the result to OK and closes the
 * screen.
 */
package cz.rennelor.wifiteplomer;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

/**
 * The configuration screen for the {@link TempWidget TempWidget} AppWidget.
 */
public class TempWidgetConfigureActivity extends Activity {
    private static String tag = "TeplotaWidgetConf";
    /**
     * Must match TempWidget's constants, since TempWidget reads the same file and keys.
     */
    public static final String SHARED_PREFS = "TempWidget.pref";
    public static final String TEMP_ID = "tempID";
    public static final String TEMP_NAME = "tempNAME";
    public static final String TEMP_PASS = "tempPASS";

    private EditText tempID, tempNAME, tempPASS;
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.temp_widget_configure);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

        }
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // Set before the ID is checked, so that any exit before saving reports cancellation.
        setResult(RESULT_CANCELED, resultValue);

        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish only schedules closing; the remaining lines of onCreate still run.
            finish();
        }


        Log.i(tag,String.valueOf(mAppWidgetId));
        tempID = findViewById(R.id.tempID);
        tempNAME = findViewById(R.id.tempNAME);
        tempPASS = findViewById(R.id.tempPASS);
    }


    public void addTempID(View v){
        Context context = TempWidgetConfigureActivity.this;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        String tempIDTEXT = tempID.getText().toString();
        String tempNAMETEXT = tempNAME.getText().toString();
        String tempPASSTEXT = tempPASS.getText().toString();

        SharedPreferences sp = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // For widget 42 the values go to tempID42, tempNAME42 and tempPASS42. Empty fields are
        // stored as empty strings.
        editor.putString(TEMP_ID+mAppWidgetId, tempIDTEXT);
        editor.putString(TEMP_NAME+mAppWidgetId, tempNAMETEXT);
        editor.putString(TEMP_PASS+mAppWidgetId, tempPASSTEXT);
        Log.i(tag,tempIDTEXT);
        Log.i(tag,String.valueOf(mAppWidgetId));
        // apply writes to disk later, but the in-memory values are visible at once to TempWidget
        // in the same process, so the broadcast below finds them.
        editor.apply();
        // Explicit update broadcast to TempWidget. Its base onReceive passes the ID array to
        // onUpdate, which installs the tap handler and starts the first fetch.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE,
                null, this, TempWidget.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                new int[] { mAppWidgetId });
        sendBroadcast(intent);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();

    }


}
