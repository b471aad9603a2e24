/*
 * The presenter is made and attached when the views are set up and detached with them. Every
 * resume refetches the tab's type and replaces the whole list. A load also tells the host activity
 * the scheduled count when the activity implements Callback. Rows bind straight from the shared
 * items list, and a tap starts the detail activity with the notification and a type.
 */
package co.valmera.app.ui.common.notifications.list

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.notifications.NotificationData
import co.valmera.app.data.model.notifications.NotificationsResponse
import co.valmera.app.data.network.services.NotificationService
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.base.MvpView
import co.valmera.app.ui.common.notifications.details.NotificationDetailActivity
import co.valmera.app.utils.DateUtils2

/**
 * One tab of the notification panel: the signed-in user's notifications of one kind (RECEIVED,
 * SENT or SCHEDULED); a tap opens the detail. The list reloads whenever the tab comes back.
 */
/** A notification list tab as its presenter sees it. */
interface NotificationsView : MvpView {
    fun onNotificationsLoaded(response: NotificationsResponse)
}

class NotificationsFragment : BaseFragment(), NotificationsView {

    interface Callback {
        /**
         * May receive null when the response carries no count.
         */
        fun onScheduledCountChanged(scheduledCount: Int?)
    }

    class NotificationsPresenter(dataManager: DataManager) : BasePresenter<NotificationsView>(dataManager) {
        fun loadNotifications(type: String) {
            execute(dataManager.getService(NotificationService::class.java).getNotifications(type), { mvpView?.onNotificationsLoaded(it) })
        }
    }

    private lateinit var presenter: NotificationsPresenter
    private val items = ArrayList<NotificationData>()
    private var emptyView: TextView? = null

    /**
     * Defaults to RECEIVED when no type was given.
     */
    val type: String get() = arguments?.getString(ARG_TYPE) ?: "RECEIVED"

    /**
     * Replaces the arguments, so call it before the fragment is added; it returns the same
     * fragment for chaining.
     */
    fun withType(type: String): NotificationsFragment {
        arguments = Bundle().apply { putString(ARG_TYPE, type) }
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_notifications, container, false)

    override fun setupViewsEntry(view: View?) {
        // onResume uses this lateinit field, so setupViewsEntry must have run first.
        presenter = NotificationsPresenter((requireActivity() as BaseActivity).getDataManager())
        presenter.attachView(this)
        emptyView = view?.findViewById(R.id.tv_empty)
        view?.findViewById<RecyclerView>(R.id.rv_notifications)?.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = NotificationsAdapter()
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.loadNotifications(type)
    }

    override fun onDestroyView() {
        presenter.detachView()
        super.onDestroyView()
    }

    override fun onNotificationsLoaded(response: NotificationsResponse) {
        items.clear()
        // A null data field leaves the list empty, which shows the empty view.
        response.data?.let { items.addAll(it) }
        // Looks the list up again because the fragment keeps no reference to it.
        view?.findViewById<RecyclerView>(R.id.rv_notifications)?.adapter?.notifyDataSetChanged()
        emptyView?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        (activity as? Callback)?.onScheduledCountChanged(response.scheduledCount)
    }

    private fun openDetail(notification: NotificationData) {
        val intent = Intent(requireContext(), NotificationDetailActivity::class.java)
        intent.putExtra("PARAM_NOTIFICATION_DATA", notification)
        // Only the SCHEDULED tab passes its own type; every other tab passes SENT.
        intent.putExtra("PARAM_TYPE", if (type == "SCHEDULED") "SCHEDULED" else "SENT")
        startActivity(intent)
    }

    private inner class NotificationsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            holder.itemView.findViewById<TextView>(R.id.tv_item_title).text = item.type
            holder.itemView.findViewById<TextView>(R.id.tv_item_message).text = item.message
            // A non-empty scheduled time wins over the notification date, so scheduledAt "" falls
            // back to notificationDate. Either string goes to formatDate with the pattern it is
            // stored in, and when both are null the date is left empty.
            holder.itemView.findViewById<TextView>(R.id.tv_item_date).text = (item.scheduledAt?.takeIf { it.isNotEmpty() } ?: item.notificationDate)
                ?.let { DateUtils2.formatDate(it, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") }
            holder.itemView.setOnClickListener { openDetail(item) }
        }

        override fun getItemCount(): Int = items.size
    }

    companion object {
        private const val ARG_TYPE = "type"
    }
}
