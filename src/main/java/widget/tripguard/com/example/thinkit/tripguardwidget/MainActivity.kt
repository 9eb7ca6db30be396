/*
 * Lists the contacts stored through DbHelper, adds new ones returned by the GetContacts activity,
 * and starts SendSmsService when the send button is long-pressed. Each user action first passes
 * permissionCheck, which needs three runtime permissions plus enabled location, and otherwise
 * opens the location settings or an explanation dialog. contactRecords is the shared in-memory
 * copy of the stored rows. contactAdapterChanged reloads it from the database and pushes it into
 * the adapter, and it is also handed to the adapter itself. On first start a sample row is shown
 * and a tap-target tour runs, which passes on to the adapter's own help when it finishes.
 */
package widget.tripguard.com.example.thinkit.tripguardwidget

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetSequence


class MainActivity : AppCompatActivity() {
    private lateinit var myPreference: MyPreferences
    private var dbHelper: DbHelper? = null
    private var contactRecords: MutableList<ContactRecord>? = null
    private lateinit var listOfContacts: ListView
    private lateinit var adapter: SelectedContactAdapter
    private lateinit var textViewNotify: TextView
    private lateinit var buttonSendSms: Button
    /**
     * Request code used for every GetContacts launch; onActivityResult only reads extras from a
     * result that carries it.
     */
    private val getContactCode = 23
    /**
     * Order matters: permissionCheck explains the first entry here that is still denied, so with
     * contacts and SMS granted but location denied, the location reason is shown.
     */
    private val permissionReasons = listOf(
            android.Manifest.permission.READ_CONTACTS to R.string.why_read_contacts,
            android.Manifest.permission.SEND_SMS to R.string.why_send_sms,
            android.Manifest.permission.ACCESS_FINE_LOCATION to R.string.why_location)
    /**
     * Replaces contactRecords with a fresh list from the database instead of patching it, so rows
     * that exist only in memory, such as the first-start sample, are not kept.
     */
    private var contactAdapterChanged: ContactAdapterChanged = object : ContactAdapterChanged {
        override fun dataChanged() {
            contactRecords = dbHelper!!.allCotacts
            adapter.addNewList(contactRecords!!)
            adapter.notifyDataSetChanged()
            // INVISIBLE rather than GONE, so the notice keeps its place in the layout when hidden.
            textViewNotify.visibility = if (contactRecords!!.size > 0) View.INVISIBLE else View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        listOfContacts = findViewById(app.tripguard.thinkit.widget.R.id.listViewContacts)
        textViewNotify = findViewById(R.id.textViewNotify)
        buttonSendSms = findViewById(R.id.buttonSendSmsWithLocation)
        val getContact = Intent(this, GetContacts::class.java)
        myPreference = MyPreferences(this)
        // Long press is the only path that starts sending; returning true consumes the event, so
        // the click listener does not also fire.
        buttonSendSms.setOnLongClickListener {
            if (permissionCheck()) {
                if (checkIfHaveEnabledContacts()) {
                    val intentSmsService = Intent(this, SendSmsService::class.java)
                    // From Android O on, the service is started as a foreground service, which
                    // obliges it to call startForeground shortly after it starts.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intentSmsService)
                    } else {
                        startService(intentSmsService)
                    }
                } else {
                    Toast.makeText(this, getText(R.string.not_have_contact), Toast.LENGTH_LONG).show()
                    startActivityForResult(getContact, getContactCode)
                }
            }
            true
        }
        // A short tap never sends; it only reminds the user to long-press, or opens the picker
        // when no enabled saved contact exists.
        buttonSendSms.setOnClickListener {
            if (permissionCheck()) {
                if (checkIfHaveEnabledContacts()) {
                    Toast.makeText(this, getString(R.string.to_send_sms_long_click), Toast.LENGTH_SHORT).show()

                } else {
                    Toast.makeText(this, getText(R.string.not_have_contact), Toast.LENGTH_LONG).show()
                    startActivityForResult(getContact, getContactCode)
                }
            }
        }
        dbHelper = DbHelper(this)
        // The !! relies on dbHelper having been assigned on the line above.
        contactRecords = dbHelper!!.allCotacts
        adapter = SelectedContactAdapter(contactRecords!!, this, dbHelper!!, contactAdapterChanged, myPreference)
        findViewById<ListView>(R.id.listViewContacts).adapter = adapter
        textViewNotify.visibility = if (contactRecords!!.size > 0) View.INVISIBLE else View.VISIBLE
        val fab: FloatingActionButton = findViewById(R.id.fab)
        fab.setOnClickListener {
            if (permissionCheck()) {
                startActivityForResult(getContact, getContactCode)
            }
        }
        findViewById<ListView>(R.id.listViewContacts).setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

            }

            // Pushes the button 150 px down when a finger-driven scroll begins. Any other state,
            // idle or fling, animates translationY back to the button's own scroll offset,
            // normally 0, which restores it. Cancelling first stops a running animation from
            // fighting the new one.
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                val fabY: Int = findViewById<FloatingActionButton>(R.id.fab).scrollY
                Log.i("test", " : $scrollState")
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    findViewById<FloatingActionButton>(R.id.fab).animate().cancel()
                    findViewById<FloatingActionButton>(R.id.fab).animate().translationYBy(150f)
                } else {
                    findViewById<FloatingActionButton>(R.id.fab).animate().cancel()
                    findViewById<FloatingActionButton>(R.id.fab).animate().translationY(fabY.toFloat())
                }
            }
        })
        // The flag is written before the tour starts, so the sample and the tour appear only once.
        // The sample has id 0 and is never inserted, so checkIfHaveEnabledContacts ignores it.
        if (myPreference.firstStart()) {
            myPreference.setFirstTimeRun()
            contactRecords!!.add(ContactRecord(0, getString(R.string.name), getString(R.string.tel_number), 1))
            showHelp()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        if (item.itemId == R.id.action_help) {
            showHelp()
            return true
        }

        return super.onOptionsItemSelected(item)
    }


    // Adds the contact picked in GetContacts unless it is already in the list
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == getContactCode && data != null) {

            val name = data.getStringExtra(ContactAdapter.NAME)
            val ph = data.getStringExtra(ContactAdapter.NUMBER)
            var duplicate = false
            // A duplicate needs both name and number to match; the same number under another name
            // is stored as a new row.
            for (contactRecord in contactRecords!!) {
                if (contactRecord.name == name && contactRecord.number == ph) {
                    duplicate = true

                    break
                }
            }
            if (!duplicate) {
                Toast.makeText(this, getString(R.string.contact_added), Toast.LENGTH_LONG).show()
                dbHelper!!.insertContact(name, ph)
                contactAdapterChanged.dataChanged()
                // The per-item help runs once, right after the first contact is saved, when the
                // list finally has a real row to point at.
                if (myPreference.firstTimeContactAdded()) {
                    adapter.buildHelp()
                    myPreference.setFirstTimeContactAdded()
                }
            }

        } else {
            // Reached for any other request code, or when data is null, for example when the user
            // backs out of GetContacts without picking.
            Toast.makeText(this, getString(R.string.not_allowed), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Returns true only when all three permissions are granted and location is switched on.
     * Otherwise it shows a prompt and the caller simply drops the action, so the user must tap
     * again after granting.
     */
    private fun permissionCheck(): Boolean {
        var permissionsOK = (Util.permissionChecker(this, android.Manifest.permission.READ_CONTACTS)
                && Util.permissionChecker(this, android.Manifest.permission.SEND_SMS)
                && Util.permissionChecker(this, android.Manifest.permission.ACCESS_FINE_LOCATION))
        if (permissionsOK) {
            if (!Util.isLocationEnabled(this)) {
                permissionsOK = false
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                Toast.makeText(this, getString(R.string.turn_on_gps), Toast.LENGTH_LONG).show()
            }
        } else {
            // Explains the first missing permission; the dialog's button asks for it.
            val (permission, reason) = permissionReasons.first { !Util.permissionChecker(this, it.first) }
            // The permission name serves as the dialog's tag, and the dialog receives it to make
            // the request itself.
            FragmentDialogGenerator.newInstance(getString(reason), permission).show(fragmentManager, permission)
        }

        return permissionsOK
    }

    /**
     * True only if at least one saved record has enable set to 1; an empty list and the
     * first-start sample, which has id 0 and is not in the database, give false.
     */
    private fun checkIfHaveEnabledContacts(): Boolean {
        if (!contactRecords!!.isEmpty()) {
            for (c in contactRecords!!) {
                if (c.enable == 1 && c.id != 0) {
                    return true
                }
            }
        }

        return false
    }


    private fun showHelp() {
        // Highlights the add button and then the send button; on finish, adapter.buildHelp
        // continues the tour over the list rows.
        val sequence = TapTargetSequence(this)
        sequence.targets(
                buildTarget(findViewById<FloatingActionButton>(R.id.fab), getString(R.string.add_contact), getString(R.string.to_add_a_contact_click_on_this_button)),
                buildTarget(buttonSendSms, getString(R.string.send_sos_sms), getString(R.string.to_send_sos_message_click_on_this_button))
        ).listener(object : TapTargetSequence.Listener {
            override fun onSequenceFinish() {
                adapter.buildHelp()
            }

            fun onSequenceStep(lastTarget: TapTarget) {

            }

            override fun onSequenceStep(lastTarget: TapTarget?, targetClicked: Boolean) {

            }

            // Cancelling does not lead on to the adapter's help, since only onSequenceFinish calls
            // buildHelp.
            override fun onSequenceCanceled(lastTarget: TapTarget) {

            }
        })

        sequence.start()
    }

    /**
     * cancelable(false) stops a tap outside the target from dismissing the step; transparentTarget
     * lets the real view show through the highlight.
     */
    private fun buildTarget(view: View, title: String, description: String): TapTarget {
        return TapTarget.forView(view, title, description)
                // All options below are optional
                .cancelable(false)
                .transparentTarget(true)

    }

}
