/*
 * Drives a home-screen widget that shows the latest temperature and humidity for a device chosen
 * per widget. onUpdate attaches a tap handler to each widget and starts a DownloadLastData task.
 * Tapping the widget sends UPDATE_ACTION, which onReceive turns into another task for that widget.
 * Each task reads the device ID, password and label stored under keys suffixed with the widget ID,
 * fetches a JSON reply over HTTP on a background thread, and reduces it to either a "temp,humi"
 * pair or a message. onPostExecute then writes that text into the widget.
 */
package cz.rennelor.wifiteplomer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class TempWidget extends AppWidgetProvider {
    private static String tag = "TeplotaWidget";
    /**
     * Preference keys are built as prefix plus widget ID, so widget 42's device ID is stored under
     * "tempID42". These strings must stay identical to the ones in TempWidgetConfigureActivity,
     * which writes the values.
     */
    public static final String SHARED_PREFS = "TempWidget.pref";
    public static final String TEMP_ID = "tempID";
    public static final String TEMP_NAME = "tempNAME";
    public static final String TEMP_PASS = "tempPASS";
    /**
     * Custom action carried by each widget's tap broadcast; onReceive reacts only to this value.
     */
    public static final String UPDATE_ACTION = "UPDATEAction";

    /**
     * Packs the context and the widget ID into the single parameter type that the download task
     * takes.
     */
    private class ContextANDID {
        private Context context;
        private int id;
        ContextANDID(Context c, int i) {context=c; id=i;}
        int getID() { return id; }
        Context getContext() {return context;}
    }

    /**
     * Each refresh creates a new instance of this task. Its fields are filled in doInBackground
     * and read in onPostExecute, which runs afterwards on the main thread.
     */
    private class DownloadLastData extends AsyncTask<ContextANDID, Void, String> {
        private int appWidgetId;
        private Context context;
        private String tempID;
        private String tempNAME;

        private Exception exception;
        /**
         * Starts at 0 and is set to 3 on a network or JSON failure. Any value other than 0, 1 or 3
         * means a reading is available.
         */
        private int status;//0=not exist, 1= bad password
        private RemoteViews views;

        protected String doInBackground(ContextANDID... cc) {
            context = cc[0].getContext();
            appWidgetId = cc[0].getID();
            Log.i(tag, String.valueOf(appWidgetId));
            // Stays empty unless the request fails or the reply yields a value.
            String temp="";
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            tempID = sharedPreferences.getString(TEMP_ID+appWidgetId, "");
            String tempPASS = sharedPreferences.getString(TEMP_PASS+appWidgetId, "");
            tempNAME = sharedPreferences.getString(TEMP_NAME+appWidgetId, "");
            Log.i(tag, tempID);
            // Both stored values are URL-encoded, so spaces or ampersands in the ID or password
            // cannot split the query.
            String url = "https://thermo-service.example/service.php?runpagephp=connectTSOnBattery&loadLastData=&ssid="+Uri.encode(tempID)+"&temppass="+Uri.encode(tempPASS);
            StringBuffer response = new StringBuffer();
            HttpURLConnection con = null;
            try {
                URL obj = new URL(url);
                con = (HttpURLConnection) obj.openConnection();

                con.setRequestMethod("GET");

                con.setDoOutput(true);
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                con.setRequestProperty("User-Agent", "Mozilla/5.0");
                int responseCode=con.getResponseCode();

                Log.i(tag,String.valueOf(responseCode));

                // the password part of the query is left out of the log
                Log.i(tag,"\nSending 'GET' request to URL : " + url.substring(0, url.indexOf("&temppass=")));
                System.out.println("Response Code : " + responseCode);

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(con.getInputStream()));
                String inputLine;


                while ((inputLine = in.readLine()) != null) {
                    Log.i(tag,inputLine);
                    response.append(inputLine);
                }
                Log.i(tag,"konec");
                in.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // A stored exception later separates a network failure from a parse failure when
                // status is 3.
                this.exception = e;
                this.status=3;
                Log.i(tag, "exception caught"+e.toString());
                temp = "Exc"+e.getMessage();
                e.printStackTrace();

            } finally {
                if (con != null) con.disconnect();
            }
            String humi="null";
            String resultTEMP = response.toString();
            Log.i(tag,resultTEMP);
            try {
                // A reply that contains the text null anywhere is not parsed. Status then keeps
                // its default 0, and the status-0 message is returned.
                if (!resultTEMP.contains("null")) {
                    JSONObject jsonRootObject = new JSONObject(resultTEMP);
                    if (jsonRootObject.has("temp")) temp = jsonRootObject.getString("temp");
                    else temp= "tempnoexist";
                    if (jsonRootObject.has("humi")) humi=jsonRootObject.getString("humi");
                    // A reply without a status field leaves status at 0, so the text set on the
                    // next line is never shown; the status-0 message is returned instead.
                    if (jsonRootObject.has("status")) status=jsonRootObject.getInt("status");
                    else temp= "nostatus";
                }else {
                    Log.i(tag,"null result");
                    humi = "null";
                }

            } catch (JSONException e) {
                // An empty body after a failed request also ends here, because an empty string is
                // not valid JSON.
                status = 3;
                e.printStackTrace();
            }
            Log.i(tag,String.valueOf(status));
            Log.i(tag,temp);
            Log.i(tag,humi);
            Log.i(tag,"inside background");

            // Only the last branch contains a comma, and onPostExecute relies on that to tell a
            // reading from a message. For example, status 2 with temp 21.5 and humi 40 returns
            // "21.5,40".
            if(status==0){//status notexist
                return  "Teploměr\n neexistuje";
            }else if(status==1){//status password
                return  "Špatné\n heslo";
            }else if(status==3){
                // With status 3, a caught IOException means no connection. Otherwise the reply
                // could not be parsed, and the device ID followed by null is returned.
                if(exception!=null){
                    return "Nedostupný internet";}
                    else{
                    return tempID +"null";
                    }
            }else{
                return temp +","+ humi;
            }
        }

        protected void onPostExecute(String result) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            views = new RemoteViews(context.getPackageName(), R.layout.temp_widget);
            Log.i(tag, result);

            // "21.5,40" splits into two parts and shows the label, 21.5ºC and 40 %. "21.5,null"
            // shows only the temperature, and a message without a comma is shown as it is.
            String[] tempHUM=result.split(",");
            if(tempHUM.length>1) {
                if(tempHUM[1].equals("null")) {
                    views.setTextViewText(R.id.appwidget_text,
                            tempNAME + "\n" + tempHUM[0] + "ºC");
                }else {
                    views.setTextViewText(R.id.appwidget_text,
                            tempNAME + "\n" + tempHUM[0] + "ºC\n" + tempHUM[1] + " %");
                }

            }else{
                views.setTextViewText(R.id.appwidget_text,result);

            }
            appWidgetManager.updateAppWidget(appWidgetId, views);

        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        for (int widgetId : appWidgetIds) {
            // Each widget gets its own broadcast back to this class. Using the widget ID as the
            // request code keeps the PendingIntents distinct, since differing extras alone do not
            // make them differ.
            Intent intent = new Intent(context, TempWidget.class);
            // Add the app widget ID to the intent extras.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId });
            intent.putExtra("myupdate","myupdade");
            intent.setAction(UPDATE_ACTION);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, intent, 0);



            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.temp_widget);
            views.setOnClickPendingIntent(R.id.appwidget_text, pendingIntent);
            appWidgetManager.updateAppWidget(widgetId, views);

            Log.i(tag,String.valueOf(widgetId));
            // The fetch starts right after the tap handler is installed, and the widget text
            // changes only when onPostExecute runs.
            new DownloadLastData().execute(new ContextANDID(context, widgetId));
        }

    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches standard widget broadcasts, including the update sent by the
        // configuration screen, to onUpdate and the other callbacks. Only the tap action is
        // handled below.
        super.onReceive(context, intent);
        Bundle bundle = intent.getExtras();
        Log.i(tag,"outsideif");
        if (intent.getAction().equals(UPDATE_ACTION) ) {

            Toast.makeText(context, "Znovunačítám...", Toast.LENGTH_LONG).show();

            // Reads the ID that onUpdate put into the PendingIntent's extras.
            int appWidgetId=bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            Log.i(tag,String.valueOf(appWidgetId) + "insideif");

            new DownloadLastData().execute(new ContextANDID(context, appWidgetId));
        }
    }

    /**
     * Nothing is removed here, so the keys saved for a deleted widget stay in the preference file.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

}
