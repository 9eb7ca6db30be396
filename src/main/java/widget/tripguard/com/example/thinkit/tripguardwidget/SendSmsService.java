/*
 * Asks GPS for one fix, formats its latitude and longitude into the SOS text, and sends that text
 * to each contact DbHelper returns for SMS. onStartCommand posts the foreground notification and
 * registers this service as the listener. onLocationChanged does the sending on the first fix,
 * then broadcasts SMS_WAS_SENT and stops the service. The locationManager field is shared by both
 * callbacks and onDestroy, which unregisters the listener if the service ends before any fix
 * arrives.
 */
package widget.tripguard.com.example.thinkit.tripguardwidget;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;

import java.util.Locale;

/**
 * Runs in the foreground until the phone's current location arrives, sends it by SMS to every
 * enabled contact, tells the widget and stops itself.
 */
public class SendSmsService extends Service implements LocationListener {

    /**
     * Aliases the widget's action string so that the broadcast sent here and the widget's receiver
     * match.
     */
    public static final String SMS_WAS_SENT = AppWidgetSendLocation.SMS_WAS_SENT;
    private static final String CHANNEL = "SendSmsService";
    private LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from API 26; on older devices NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.send_sos_sms), NotificationManager.IMPORTANCE_LOW));
        }
        // Notification id 1 keeps the service in the foreground while it waits for a fix.
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.sending))
                .build());
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // A minimum time of 0 and a minimum distance of 0 ask for the earliest fix; callbacks run
        // on the main looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
        // If the process is killed before a fix arrives, the service is not recreated, so no SMS
        // goes out for that start.
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix is used; removing updates here keeps later fixes from sending the
        // texts again.
        locationManager.removeUpdates(this);
        // Locale.US and String.valueOf keep a dot as the decimal separator, so 45.5 stays "45.5"
        // on any device locale.
        String text = String.format(Locale.US, getString(R.string.sms_text),
                String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
        SmsManager smsManager = SmsManager.getDefault();
        for (ContactRecord contact : new DbHelper(this).getAllCotactForSMS()) {
            // The sent and delivery intents are null, so no per-message result comes back to the
            // app.
            smsManager.sendTextMessage(contact.getNumber(), null, text, null, null);
        }
        sendBroadcast(new Intent(this, AppWidgetSendLocation.class).setAction(SMS_WAS_SENT));
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // The field is null if the service is destroyed before onStartCommand ever ran.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
