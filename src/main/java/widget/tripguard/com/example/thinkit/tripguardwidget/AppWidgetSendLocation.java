/*
 * Runs a home-screen widget that, once its permission, location and saved-contact checks pass,
 * starts SendSmsService only after two taps in a short window, then shows a sending label until
 * the service stops. onUpdate gives each instance a layout whose click broadcasts back to this
 * provider with an UPDATE extra. onReceive handles those taps and the service's SMS_WAS_SENT
 * broadcast. The static counter, canClick, widgetContext and resetContextFuture are shared by all
 * broadcasts and by ResetContext, which runs on a one-thread executor and restores the idle label;
 * both change that state while holding the counter's monitor.
 */
package widget.tripguard.com.example.thinkit.tripguardwidget;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation of App Widget functionality.
 */

public class AppWidgetSendLocation extends AppWidgetProvider {

    /**
     * Taps still needed to send: it starts at 2, each accepted tap decrements it, and it is set
     * back to 2 when the service starts or a reset runs. Its monitor also serializes onReceive
     * with ResetContext.
     */
    private static AtomicInteger counter = new AtomicInteger(2);
    /**
     * Saved by updateAppWidget and read by ResetContext on the executor thread, so an update must
     * have run in this process before any reset executes.
     */
    private static Context widgetContext;
    private static String UPDATE = "UPDATE";
    private DbHelper dbHelper;
    /**
     * One worker thread, so scheduled resets run one at a time and never overlap.
     */
    private static ScheduledThreadPoolExecutor threadPoolExecutor = new ScheduledThreadPoolExecutor(1);
    /**
     * Latest scheduled ResetContext. cancel(true) interrupts its sleep, and the swallowed
     * InterruptedException ends it without resetting the widget.
     */
    private static ScheduledFuture<?> resetContextFuture;

    public static final String SMS_WAS_SENT = "tripguard.SMS_WAS_SENT";

    /**
     * Cleared when a tap arrives while the service is already running; only ResetContext sets it
     * back, so taps are ignored until then.
     */
    private static boolean canClick = true;

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, int[] appWidgetIds) {
        Log.i("SendSmsWidget", "update");
        //Set context of Widget
        widgetContext = context;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_send_location);
        Intent intent = new Intent(context, AppWidgetSendLocation.class);
        intent.putExtra(UPDATE, UPDATE);
        // Reusing the system update action makes super.onReceive route each tap through onUpdate
        // first, which creates dbHelper before onReceive checks contacts; the UPDATE extra tells a
        // tap apart from a plain system update.
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // Request code 0 with FLAG_UPDATE_CURRENT means every instance shares one PendingIntent
        // whose extras are replaced by the latest call.
        views.setOnClickPendingIntent(R.id.appwidget_relative_layout, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onReceive(Context context,Intent intent) {
        super.onReceive(context, intent);

        Log.i("SendSmsWidget", "receive" + intent.getAction()+", "+intent.getExtras());

        // dbHelper is set only by onUpdate, so broadcasts that skip it, such as SMS_WAS_SENT,
        // leave contactAdded false; that branch does not read it.
        boolean contactAdded = false;
        if(dbHelper != null && dbHelper.getAllCotacts().size() > 0)
            contactAdded = true;

        synchronized (counter) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_send_location);
            // These checks run for every broadcast, system updates included, so a missing
            // permission opens MainActivity even without a tap.
            if (!Util.permissionChecker(context.getApplicationContext(), Manifest.permission.SEND_SMS)
                    || !Util.permissionChecker(context.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    || !Util.permissionChecker(context.getApplicationContext(), Manifest.permission.READ_CONTACTS)) {

                //Open main activity with permission
                startActivity(context);
            }
            //Check if gps is turned on
            else if(!Util.isLocationEnabled(context.getApplicationContext())){
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                Toast.makeText(context.getApplicationContext(), context.getApplicationContext().getString(R.string.turn_on_gps), Toast.LENGTH_LONG).show();
            }
            //Clicked
            else {
                if (intent.getStringExtra(UPDATE) != null) {
                    if(contactAdded) {
                        if (views != null && canClick) {
                            if(!Util.isMyServiceRunning(SendSmsService.class, context.getApplicationContext())) {
                                // Example: with counter at 2, the first tap makes it 1 and asks
                                // for another tap; the reset scheduled below fires after 1 s,
                                // sleeps 1 s more, then restores 2. A second tap before that makes
                                // it 0 and starts sending.
                                if (counter.decrementAndGet() > 0) {

                                    views.setTextViewText(R.id.appwidget_text, context.getApplicationContext().getText(R.string.click_again));

                                    resetContextFuture = threadPoolExecutor.schedule(new ResetContext(), 1, TimeUnit.SECONDS);

                                } else {

                                    Intent serviceIntent = new Intent(context, SendSmsService.class);
                                    //For android >=26
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        // From API 26 a service started while the app may be in
                                        // the background has to go through startForegroundService.
                                        context.startForegroundService(serviceIntent);
                                    } else {
                                        context.startService(serviceIntent);
                                    }
                                    views.setTextViewText(R.id.appwidget_text, context.getApplicationContext().getString(R.string.sending));
                                    counter.set(2);
                                    if(resetContextFuture != null) {
                                        try {
                                            Log.i("SendSmsWidget","Cancel future");
                                            resetContextFuture.cancel(true);
                                        }catch (Exception e){
                                            Log.d("SendSmsWidget","Interrupted");
                                        }
                                    }
                                    resetContextFuture.cancel(true);
                                    // The 15 s delay plus the task's own 1 s sleep, followed by
                                    // polling every 500 ms while the service runs, keeps the
                                    // sending label up until the service ends.
                                    resetContextFuture = threadPoolExecutor.schedule(new ResetContext(), 15, TimeUnit.SECONDS);
                                }
                            }
                            else {
                                // The service is already running: show sending, push the reset out
                                // to 15 s and block further taps until the reset runs.
                                views.setTextViewText(R.id.appwidget_text, context.getApplicationContext().getString(R.string.sending));
                                if (resetContextFuture != null)
                                    resetContextFuture.cancel(true);
                                resetContextFuture = threadPoolExecutor.schedule(new ResetContext(), 15, TimeUnit.SECONDS);
                                canClick = false;
                            }
                        }
                    }
                    else{
                        startActivity(context);
                    }
                } else if (SendSmsService.SMS_WAS_SENT.equalsIgnoreCase(intent.getAction())) {
                    // Restores the idle label when the service reports the SMS was sent; counter
                    // and canClick are left as they are.
                    views.setTextViewText(R.id.appwidget_text, context.getApplicationContext().getString(R.string.appwidget_text));
                }
            }
            // Merged into every instance's views on each broadcast, so the click intent that
            // updateAppWidget set stays. Branches that set no text change nothing.
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, AppWidgetSendLocation.class);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        dbHelper = new DbHelper(context);

        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidgetSendLocation.class));
        for(int widgetId : allWidgetIds) {
            updateAppWidget(context, appWidgetManager, widgetId, appWidgetIds);
        }
    }

    /**
     * Used both for missing permissions and for no saved contacts: it toasts the not_have_contact
     * text and opens MainActivity in a new task, which a non-activity context needs in order to
     * start an activity.
     */
    private void startActivity(Context context){
        Toast.makeText(context.getApplicationContext(), context.getText(R.string.not_have_contact), Toast.LENGTH_LONG).show();
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    /**
     * Waits 1 s, then polls every 500 ms until SendSmsService stops, then resets the label,
     * counter and canClick for all instances under the counter lock. It reads only static state.
     */
    private class ResetContext implements Runnable{

        @Override
        public void run() {
            try {
                Thread.sleep(1000);

                while (Util.isMyServiceRunning(SendSmsService.class, widgetContext))
                    Thread.sleep(500);

                synchronized (counter) {
                    RemoteViews views = new RemoteViews(widgetContext.getPackageName(), R.layout.app_widget_send_location);
                    views.setTextViewText(R.id.appwidget_text, widgetContext.getApplicationContext().getString(R.string.appwidget_text));
                    counter.set(2);
                    canClick = true;

                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(widgetContext);
                    ComponentName thisWidget = new ComponentName(widgetContext, AppWidgetSendLocation.class);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), views);
                    Log.i("SendSmsWidget", "Reset context of widget");
                }

            } catch (InterruptedException e) {

            }
        }
    }
}
