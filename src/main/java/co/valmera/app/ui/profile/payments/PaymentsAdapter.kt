/*
 * Flattens a payments summary and three instalment lists into one row list for a RecyclerView.
 * setPayments rebuilds the rows, each being the summary, a heading's string resource id or a
 * transaction, and also keeps every transaction in one flat list. Both the view type and the
 * binding are chosen by the row's class. Taps on a transaction go to the item listener. Its "all
 * instalments" link gathers every kept transaction that shares its fee id and passes them to the
 * instalments listener.
 */
package co.valmera.app.ui.profile.payments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel
import co.valmera.app.utils.AppConstants
import co.valmera.app.utils.CurrencyFormatter
import co.valmera.app.utils.DateUtils2
import co.valmera.app.utils.StringUtils

/**
 * The payments list: the summary, then the due, upcoming and paid instalments under their headings.
 */
class PaymentsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface ItemClickListener {
        fun onItemClick(feeTransaction: FeeTransaction)
    }

    interface InstalmentsListener {
        fun onInstalmentsClick(userFeeId: Int, feeName: String, transactions: ArrayList<FeeTransaction>)
    }

    private var itemClickListener: ItemClickListener? = null
    private var instalmentsListener: InstalmentsListener? = null
    /**
     * Mixed rows: a PaymentsResponseModel.Summary, Int string resource ids for headings, and
     * FeeTransaction items.
     */
    private val rows = ArrayList<Any>()
    /**
     * Every transaction across the three sections, used to collect all instalments of one fee
     * whatever section they sit in.
     */
    private val all = ArrayList<FeeTransaction>()

    fun setItemClickListener(listener: ItemClickListener) {
        itemClickListener = listener
    }

    fun setInstalmentsListener(listener: InstalmentsListener) {
        instalmentsListener = listener
    }

    fun setPayments(summary: PaymentsResponseModel.Summary?, due: ArrayList<FeeTransaction>,
                    upcoming: ArrayList<FeeTransaction>, paid: ArrayList<FeeTransaction>) {
        rows.clear()
        all.clear()
        summary?.let { rows.add(it) }
        // Sections with no items get no heading. Example: a summary, two due, no upcoming and one
        // paid give six rows: summary, due heading, two rows, paid heading, one row.
        listOf(R.string.due_instalments to due, R.string.upcoming_instalments to upcoming, R.string.paid_instalments to paid)
            .filter { it.second.isNotEmpty() }
            .forEach { (heading, list) ->
                rows.add(heading)
                rows.addAll(list)
                all.addAll(list)
            }
        notifyDataSetChanged()
    }

    /**
     * Summary and heading rows share the text view type; both are bound by casting the inflated
     * heading view to TextView.
     */
    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is FeeTransaction -> TYPE_TRANSACTION
        else -> TYPE_TEXT
    }

    override fun getItemCount(): Int = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_TRANSACTION)
            object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_payment_transaction, parent, false)) {}
        else
            object : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_payment_heading, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        val context = view.context
        when (val row = rows[position]) {
            is PaymentsResponseModel.Summary -> (view as TextView).text = context.getString(R.string.payments_summary,
                CurrencyFormatter.getInstance().formatAmount(row.totalAmount.toString()),
                CurrencyFormatter.getInstance().formatAmount(row.paidAmount.toString()),
                CurrencyFormatter.getInstance().formatAmount(row.dueAmount.toString()))
            is Int -> (view as TextView).setText(row)
            is FeeTransaction -> {
                view.findViewById<TextView>(R.id.tv_transaction_name).text =
                    context.getString(R.string.installment_name_number, row.transactionName, row.instalmentNumber)
                view.findViewById<TextView>(R.id.tv_transaction_amount).text = CurrencyFormatter.getInstance().formatAmount(
                    StringUtils.getAmountWithTax(row.discountedAmount, row.taxType, row.taxValue).toString())
                // The due date is parsed with a UTC ISO-8601 pattern and reformatted; any isActive
                // other than the YES toggle value appends the inactive suffix.
                view.findViewById<TextView>(R.id.tv_transaction_date).text =
                    DateUtils2.formatDate(row.dueDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.DEFAULT_DATE_FORMAT_INDIA) +
                        if (row.isActive == AppConstants.FeatureToggle.YES.value) "" else context.getString(R.string.inactive_suffix)
                // Listeners are set on every bind, so a recycled row always reports the
                // transaction now shown in it.
                view.setOnClickListener { itemClickListener?.onItemClick(row) }
                view.findViewById<View>(R.id.tv_all_instalments).setOnClickListener {
                    // Example: two due rows and one paid row, all with fee id 7, give a three-item
                    // list whichever of them is tapped; a null name is passed as an empty string.
                    instalmentsListener?.onInstalmentsClick(row.userFeeId, row.transactionName ?: "",
                        ArrayList(all.filter { it.userFeeId == row.userFeeId }))
                }
            }
        }
    }

    companion object {
        private const val TYPE_TEXT = 0
        private const val TYPE_TRANSACTION = 1
    }
}
