/*
 * Lists the address book's phone entries and hands the tapped one back to the caller as its
 * result. onCreate wires the tap handler first, then either loads the contacts at once or asks for
 * READ_CONTACTS. The permission answer leads into the same loader, which checks the grant again
 * itself. The adapter's rows are built from the contacts list in the same order, so a tapped
 * position indexes straight into that list.
 */
package co.valmera.app.ui.tutor.studentDetails.addparent

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import co.valmera.app.R
import co.valmera.app.ui.base.BaseActivity

/**
 * Picks a contact of the device's address book: a tap returns its "name" and "number".
 */
class AddParentFromContactsActivity : BaseActivity() {

    /**
     * One name and number pair per row. showContacts refills it and the tap handler reads it.
     */
    private val contacts = ArrayList<Pair<String, String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_parent_from_contacts)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setTitle(R.string.notif_add_from_contacts)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Where the address book had no name or number, the result carries an empty string
        // instead.
        findViewById<ListView>(R.id.lv_contacts).setOnItemClickListener { _, _, position, _ ->
            setResult(RESULT_OK, Intent().putExtra("name", contacts[position].first).putExtra("number", contacts[position].second))
            finish()
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) showContacts()
        else requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), REQUEST_CONTACTS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This also runs after a denial: showContacts then finds no grant, leaves the list empty
        // and shows the empty-state text.
        if (requestCode == REQUEST_CONTACTS) showContacts()
    }

    private fun showContacts() {
        // Clearing first keeps a repeated call from adding duplicate rows.
        contacts.clear()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // The query returns phone rows, not people, sorted by name, so a person with two
            // numbers gives two rows.
            contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")?.use { cursor ->
                while (cursor.moveToNext()) contacts.add((cursor.getString(0) ?: "") to (cursor.getString(1) ?: ""))
            }
        }
        // The empty text shows when the query found nothing or READ_CONTACTS is still missing.
        findViewById<TextView>(R.id.tv_contacts_empty).visibility = if (contacts.isEmpty()) TextView.VISIBLE else TextView.GONE
        // Each row puts the name and number on one line in text1, two spaces apart. The layout's
        // text2 stays empty.
        findViewById<ListView>(R.id.lv_contacts).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_2, android.R.id.text1, contacts.map { "${it.first}  ${it.second}" })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult. Other request codes only reach the superclass.
         */
        private const val REQUEST_CONTACTS = 501

        /** [forParent]: the contact is picked as a parent. */
        fun createIntent(context: Context, forParent: Boolean): Intent =
            Intent(context, AddParentFromContactsActivity::class.java).putExtra("for_parent", forParent)
    }
}
