/*
 * Reads name and number pairs from the phone's contacts provider and shows them in a ListView,
 * using single or multiple choice as set by newInstance. On Done it passes the checked contacts to
 * the host activity. Contacts load at once if READ_CONTACTS is already granted, otherwise only
 * after the permission result comes back granted. The host activity must implement
 * ContactSelectionListener, because Done casts it.
 */
package co.valmera.app.ui.common.selectcontacts

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import co.valmera.app.R
import co.valmera.app.data.model.contact.ContactModel

/**
 * Lists the phone's contacts (with READ_CONTACTS) to pick several; Done hands the picked ones to
 * the host activity, a [ContactSelectionListener].
 */
class SelectContactsFragment : Fragment() {

    interface ContactSelectionListener {
        fun onContactsSelected(contacts: ArrayList<ContactModel>)
    }

    private val contacts = ArrayList<ContactModel>()
    private lateinit var list: ListView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_select_contacts, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        list = view.findViewById(R.id.lv_contacts)
        // The mode comes from the argument set in newInstance; requireArguments throws if the
        // fragment was created without arguments.
        list.choiceMode = if (requireArguments().getBoolean(ARG_SINGLE)) ListView.CHOICE_MODE_SINGLE else ListView.CHOICE_MODE_MULTIPLE
        view.findViewById<Button>(R.id.btn_contacts_done).setOnClickListener {
            val checked = list.checkedItemPositions
            // checkedItemPositions is keyed by list position, which matches the index in contacts
            // because the adapter is built from contacts in the same order; positions never
            // checked read as false.
            val picked = ArrayList(contacts.filterIndexed { i, _ -> checked[i] })
            // Tapping Done with nothing checked does nothing.
            if (picked.isNotEmpty()) (activity as ContactSelectionListener).onContactsSelected(picked)
        }
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts()
        } else {
            @Suppress("DEPRECATION")
            requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), REQUEST_CONTACTS)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A denied or empty result leaves the list with no adapter.
        if (requestCode == REQUEST_CONTACTS && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) loadContacts()
    }

    /**
     * Clears first so that a second load does not duplicate rows. The phone URI gives one row per
     * number, sorted by display name, so a contact with two numbers appears twice.
     */
    private fun loadContacts() {
        contacts.clear()
        val phone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        requireContext().contentResolver.query(
            phone, arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
            null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                contacts.add(ContactModel().apply {
                    name = cursor.getString(0)
                    // A null number becomes an empty string; a null name stays null and is shown
                    // as empty in the list text.
                    mobile = cursor.getString(1) ?: ""
                })
            }
        }
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_multiple_choice,
            contacts.map { "${it.name ?: ""}  ${it.mobile}" })
    }

    companion object {
        const val TAG = "SelectContactsFragment"
        private const val ARG_SINGLE = "arg_single"
        private const val REQUEST_CONTACTS = 4101

        fun newInstance(singleSelection: Boolean) = SelectContactsFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_SINGLE, singleSelection) }
        }
    }
}
