/*
 * Takes the record id from the intent, loads that record through load, and shows its transactions
 * split into unpaid and paid lists. A tap on an unpaid one toggles it on the server and then loads
 * the record again, so the list shows the server's state after the change. Every request is held
 * in one disposable set, which is cleared when the activity is destroyed.
 */
package co.valmera.app.ui.tutor.feemanagement.feerecord.installments

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.payments.feerecord.FeeRecord
import co.valmera.app.data.model.payments.transactions.FeeTransaction
import co.valmera.app.data.network.services.PaymentsService
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.profile.payments.PaymentsAdapter
import co.valmera.app.utils.AppConstants
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The instalments of the fee record in `param_fee_record`, from the server. Tapping an unpaid
 * instalment makes it active or inactive.
 */
class PaymentsInstallmentsActivity : BaseActivity() {

    private val disposables = CompositeDisposable()
    private val adapter = PaymentsAdapter()
    private var recordId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payments_list)
        // A missing record leaves the id at -1, which is still sent to getFeeRecord.
        @Suppress("DEPRECATION")
        recordId = intent.getParcelableExtra<FeeRecord>("param_fee_record")?.id ?: -1
        findViewById<RecyclerView>(R.id.rv_list).apply {
            layoutManager = LinearLayoutManager(this@PaymentsInstallmentsActivity)
            adapter = this@PaymentsInstallmentsActivity.adapter
        }
        adapter.setItemClickListener(object : PaymentsAdapter.ItemClickListener {
            override fun onItemClick(feeTransaction: FeeTransaction) {
                // Paid transactions ignore taps.
                if (feeTransaction.isPaid == AppConstants.FeatureToggle.YES.value) return
                // flatMap starts the reload only after the toggle call succeeds, and the reloaded
                // record is what load shows.
                load(getDataManager().getService(PaymentsService::class.java).toggleActive(feeTransaction.id)
                    .flatMap { getDataManager().getService(PaymentsService::class.java).getFeeRecord(recordId) })
                // The result is set as soon as a toggle is sent, not when it succeeds, so the
                // caller sees a change on return.
                setResult(Activity.RESULT_OK)
            }
        })
        load(getDataManager().getService(PaymentsService::class.java).getFeeRecord(recordId))
    }

    private fun load(call: Observable<co.valmera.app.data.model.studentprofile.payments.PaymentsResponseModel.FeeRecordData>) {
        showLoading()
        disposables.add(call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ record ->
                hideLoading()
                title = record.feeName
                // A missing student name is dropped, leaving just the fee name.
                findViewById<TextView>(R.id.tv_title).text = listOfNotNull(record.student?.name, record.feeName).joinToString(" · ")
                // partition keeps the order: paid holds the transactions whose isPaid equals the
                // YES value, and unpaid holds every other one.
                val (paid, unpaid) = (record.transactions ?: ArrayList()).partition { it.isPaid == AppConstants.FeatureToggle.YES.value }
                adapter.setPayments(null, ArrayList(unpaid), ArrayList(), ArrayList(paid))
            }, {
                hideLoading()
                showError(it.message)
            }))
    }

    override fun onDestroy() {
        // Clearing disposes any running request, so its callbacks never touch the destroyed
        // activity.
        disposables.clear()
        super.onDestroy()
    }
}
