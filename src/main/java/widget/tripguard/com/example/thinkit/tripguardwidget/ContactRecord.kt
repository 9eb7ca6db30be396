package widget.tripguard.com.example.thinkit.tripguardwidget

/**
 * One row of DbHelper's contacts table; enable is 1 when the contact gets the SOS SMS.
 */
class ContactRecord(val id: Int, val name: String?, val number: String?, var enable: Int)
