/*
 * Shows stored contact records in a list, each row with a name, a number and an on/off switch.
 * Flipping a switch writes the new state both to the database and to the record in memory. A long
 * press opens a confirmation dialog that deletes the contact and then calls the
 * ContactAdapterChanged listener. getView remembers the widgets of row 0 as anchors for a two-step
 * tap-target tour, so buildHelp does nothing until that row has been drawn. When the tour finishes
 * on the first run, the preference is set and the list is emptied.
 */
package widget.tripguard.com.example.thinkit.tripguardwidget

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetSequence

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor

class SelectedContactAdapter(
    private var contactRecords: MutableList<ContactRecord>, private var context: Activity,
    private var dbHelper: DbHelper, private val contactAdapterChanged: ContactAdapterChanged,
    private val myPreferences: MyPreferences) :
    BaseAdapter() {
    private val LOG_CLASS = "SelectedContactAdapter"
    private val inflater: LayoutInflater  = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val threadPoolExecutor = ScheduledThreadPoolExecutor(1)
    private var future: ScheduledFuture<*>? = null
    private var firstItem: View? = null
    private var firstSwitch: View? = null
    private var isFirstTimesAdded = false

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new row is inflated on every call, so each row gets its own listeners bound to that
        // row's contact.
        val view = inflater.inflate(R.layout.contact_item, parent, false)

        val textViewName = view.findViewById<TextView>(R.id.textViewName)
        val textViewNumber = view.findViewById<TextView>(R.id.textViewNumber)
        val switchContact = view.findViewById<Switch>(R.id.switchContact)
        val contact = getItem(position) as ContactRecord
        // Only row 0 updates the anchors, so they always point at the most recently drawn first
        // row.
        if(position == 0){
            // Remembered as anchors for the help sequence
            firstItem = textViewName
            firstSwitch = switchContact
        }
        textViewName.text = contact.name
        textViewNumber.text = contact.number
        // The checked state is set before the listener is attached, so filling the row does not
        // trigger a database write.
        switchContact.isChecked = (contact.enable == 1)
        switchContact.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
                dbHelper.updateEnable(contact.id, if (isChecked) 1 else 0)
                // Mirrors the database value in the record so a redraw of this row shows the same
                // state.
                contact.enable = if (isChecked) 1 else 0
            }
        })
        // Only the last row gets 400 pixels of bottom padding; with 3 records, only position 2 is
        // padded.
        if(position >= contactRecords.size-1)
            view.setPadding(0,0,0,400)

        view.setOnLongClickListener(object : View.OnLongClickListener{
            override fun onLongClick(p0: View?): Boolean {
                val builder = AlertDialog.Builder(context)
                val format = context.getString(R.string.delete_contact_want)
                // The contact's name is put into the localized format string for the question.
                val message = String.format(format, contact.name)
                builder.setMessage(message)
                    .setPositiveButton(R.string.click_to_delete,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                // The row is deleted by contact id in the database only, and this
                                // list is left unchanged; dataChanged is what lets the listener
                                // reload and refresh.
                                dbHelper.deleteContact(contact.id)
                                Toast.makeText(context, context.getText(R.string.delete_contact), Toast.LENGTH_SHORT).show()
                                contactAdapterChanged.dataChanged()
                            }
                        })
                    .setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            // User cancelled the dialog
                        }
                    })

                builder.create().show()
                // Returning true marks the long press as handled.
                return true
            }
        })
        return view
    }

    override fun getItem(position: Int): Any {
        return contactRecords.get(position)
    }

    override fun getItemId(position: Int): Long {
        // Row ids are list positions, not contact ids.
        return position.toLong()
    }

    override fun getCount(): Int {
        return contactRecords.size
    }

    fun addNewList(contactRecords: MutableList<ContactRecord>) {
        // Only the list reference is swapped, so the caller must call notifyDataSetChanged to
        // redraw.
        this.contactRecords = contactRecords
    }

    private fun buildTarget(view:View, title:String, desc:String): TapTarget{
        // The target cannot be dismissed by tapping outside it, and the anchored view stays
        // visible through the highlight.
        return TapTarget.forView(view, title, desc)
            .cancelable(false)
            .transparentTarget(true)
    }

    fun buildHelp() {
        // The anchors are null until getView has drawn position 0.
        if(contactRecords.isEmpty() || firstItem ==  null || firstSwitch == null)
            return
        val tapTargetSequence = TapTargetSequence(context)
        // The tour shows the long-press delete hint on the name first, then the enable hint on the
        // switch.
        tapTargetSequence.targets(buildTarget(firstItem!!, context.getString(R.string.click_to_delete), context.getString(R.string.delete_contact_help)),
            buildTarget(firstSwitch!!, context.getString(R.string.enable_disable), context.getString(R.string.enable_disable_text)))
            .listener(object :TapTargetSequence.Listener{
                override fun onSequenceFinish() {
                    Log.i(LOG_CLASS, "onSequenceFinish 0")
                    if(myPreferences.firstTimeContactAdded()){
                        Log.i(LOG_CLASS, "onSequenceFinish 1")
                        myPreferences.setFirstTimeContactAdded()
                        // clear() empties the list object itself, so any caller holding the same
                        // list reference also sees it emptied.
                        contactRecords.clear()
                        notifyDataSetChanged()
                    }
                }

                fun onSequenceStep(lastTarget: TapTarget) {
                }

                override fun onSequenceStep(lastTarget: TapTarget?, targetClicked: Boolean) {
                }

                override fun onSequenceCanceled(lastTarget: TapTarget) {
                }
            })
            .start()
    }

    class ViewHolder {
        var enabled:Int = 0
        lateinit var name:String
        lateinit var number:String
    }
}
