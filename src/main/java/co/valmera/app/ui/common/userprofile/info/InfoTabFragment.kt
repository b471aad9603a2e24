/*
 * Shows the profile's Info tab as a hand-built vertical list. loadData asks an inner presenter for
 * the user's info, and the presenter's view callback stores the response and rebuilds the list.
 * Edits started from section headers reload the data when they return RESULT_OK. Because the
 * response is kept, onViewCreated can redraw from it without a new call, and showInfo does nothing
 * until both the view and a response exist. Section headers and the parent block share one header
 * layout, while fields and the parent share one row layout.
 */
package co.valmera.app.ui.common.userprofile.info

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import co.valmera.app.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.studentprofile.MetaData
import co.valmera.app.data.model.studentprofile.Tab
import co.valmera.app.data.model.studentprofile.info.InfoAdapterModel
import co.valmera.app.data.model.studentprofile.info.InfoResponse
import co.valmera.app.data.network.services.ProfileService
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.base.MvpView
import co.valmera.app.ui.common.edituserprofile.EditUserProfile
import co.valmera.app.ui.common.userprofile.base.BasePaymentsFragment
import co.valmera.app.ui.common.userprofile.editparent.AddEditParentActivity
import co.valmera.app.utils.AppConstants

/**
 * The profile's Info tab: its sections with their fields (each editable one opens
 * [EditUserProfile]) and, for a student, the parent, who can be added or edited.
 */
class InfoTabFragment : BasePaymentsFragment() {

    interface InfoTabListener {
        fun showUserName(name: String)
    }

    interface InfoView : MvpView {
        fun onInfoLoaded(info: InfoResponse)
    }

    /**
     * A small presenter built directly from the application's data manager; on success it hands
     * the response to the attached view.
     */
    private class InfoPresenter : BasePresenter<InfoView>(ValmeraApplication.instance.appComponent.dataManager()) {
        fun load(userId: Int) = execute(dataManager.getService(ProfileService::class.java).getInfo(userId), { mvpView?.onInfoLoaded(it) })
    }

    private val presenter = InfoPresenter()
    private var info: InfoResponse? = null

    /**
     * Delegates the MvpView members to the fragment and adds only onInfoLoaded, so the presenter
     * gets the fragment's common view behaviour.
     */
    private val infoView = object : InfoView, MvpView by this {
        override fun onInfoLoaded(info: InfoResponse) {
            this@InfoTabFragment.info = info
            // Searches the fields of all sections for the one keyed "name" and passes its value to
            // the host activity if it implements InfoTabListener. A missing field or a different
            // host skips this step.
            info.data?.flatMap { it.subSections ?: arrayListOf() }?.firstOrNull { it.key == "name" }?.value
                ?.let { (activity as? InfoTabListener)?.showUserName(it) }
            showInfo()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_profile_tab, container, false)

    override fun onViewCreated(view: View) {
        // Redraws from a kept response first, then loads only when the tab is visible and has not
        // loaded yet, so paging past the tab does not refetch.
        showInfo()
        if (isVisibleToUser && !isDataLoaded()) loadData()
    }

    override fun loadData() {
        // The view is attached before load so the callback finds it. A missing user id is sent as
        // -1, and the loaded flag is set at once rather than when the reply arrives.
        presenter.attachView(infoView)
        presenter.load(getMetaData()?.userId ?: -1)
        setDataLoaded(true)
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    /**
     * Editing is allowed only when the meta data's permission flag equals YES; with no meta data
     * there are no edit actions.
     */
    private val canEdit: Boolean get() = getMetaData()?.hasProfileEditingPermission == AppConstants.YesNo.YES.value

    private fun showInfo() {
        // Returns early if the view is gone or no response has arrived yet; the next onViewCreated
        // or onInfoLoaded draws the list.
        val list = view?.findViewById<LinearLayout>(R.id.ll_tab_items) ?: return
        val data = info ?: return
        // Clearing first makes each reload replace the rows instead of appending to them.
        list.removeAllViews()
        data.data?.forEach { section -> addSection(list, section) }
        // Only students get the parent block, and it comes after all the sections.
        if (getMetaData()?.type == AppConstants.UserRoleType.STUDENT.value) addParent(list, data.parent)
    }

    private fun addSection(list: LinearLayout, section: InfoAdapterModel) {
        val header = layoutInflater.inflate(R.layout.item_profile_section_header, list, false)
        header.findViewById<TextView>(R.id.tv_section_name).text = section.sectionNameToShow
        header.findViewById<TextView>(R.id.tv_section_action).apply {
            // The edit action needs both the user's permission and the section's own editable
            // flag.
            visibility = if (canEdit && section.isEditable == AppConstants.FeatureToggle.YES.value) View.VISIBLE else View.GONE
            setText(R.string.notif_edit)
            setOnClickListener { editSection(section) }
        }
        list.addView(header)
        section.subSections?.forEach { item -> addRow(list, item.subSectionName, item.value) }
    }

    private fun addParent(list: LinearLayout, parent: InfoResponse.ParentInfo?) {
        val header = layoutInflater.inflate(R.layout.item_profile_section_header, list, false)
        header.findViewById<TextView>(R.id.tv_section_name).setText(R.string.notif_parent)
        header.findViewById<TextView>(R.id.tv_section_action).apply {
            visibility = if (canEdit) View.VISIBLE else View.GONE
            // The same action reads either add parent or edit parent, and editParent receives null
            // to open the form in add mode.
            setText(if (parent == null) R.string.add_parent else R.string.edit_parent)
            setOnClickListener { editParent(parent) }
        }
        list.addView(header)
        // With no parent, a placeholder row shows the no-data text with an empty subtitle.
        if (parent == null) addRow(list, getString(R.string.notif_no_data), null)
        else addRow(list, parent.name, parent.mobile)
    }

    private fun addRow(list: LinearLayout, title: String?, subtitle: String?) {
        val row = layoutInflater.inflate(R.layout.item_profile_tab_row, list, false)
        row.findViewById<TextView>(R.id.tv_row_title).text = title
        row.findViewById<TextView>(R.id.tv_row_subtitle).text = subtitle
        list.addView(row)
    }

    private fun editSection(section: InfoAdapterModel) {
        val intent = Intent(requireContext(), EditUserProfile::class.java)
        // The section is wrapped in a Bundle stored under the same key as the extra, so
        // EditUserProfile has to unwrap it the same way.
        intent.putExtra(EditUserProfile.paramsDataExtra, Bundle().apply { putParcelable(EditUserProfile.paramsDataExtra, section) })
        intent.putExtra(EditUserProfile.userIdExtra, getMetaData()?.userId ?: -1)
        @Suppress("DEPRECATION")
        startActivityForResult(intent, REQUEST_EDIT)
    }

    private fun editParent(parent: InfoResponse.ParentInfo?) {
        val intent = Intent(requireContext(), AddEditParentActivity::class.java)
        // A missing student id is sent as -1. The parent extras are set only when editing, so
        // their absence marks an add.
        intent.putExtra("EXTRA_STUDENT_ID", getMetaData()?.studentId ?: -1)
        if (parent != null) {
            intent.putExtra("EXTRA_PARENT_ID", parent.id)
            intent.putExtra("EXTRA_USER_NAME", parent.name)
            intent.putExtra("EXTRA_USER_NUMBER", parent.mobile)
        }
        @Suppress("DEPRECATION")
        startActivityForResult(intent, REQUEST_EDIT)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Both editors share REQUEST_EDIT, so any successful edit refetches the whole info and
        // redraws the list.
        if (requestCode == REQUEST_EDIT && resultCode == Activity.RESULT_OK) loadData()
    }

    companion object {
        private const val REQUEST_EDIT = 301

        fun newInstance(data: MetaData?, tab: Tab): InfoTabFragment = BasePaymentsFragment.withArguments(InfoTabFragment(), data, tab)
    }
}
