/*
 * Each instance shows one level of a store course. When it is opened with a content model, it
 * shows only that content's name. Otherwise it reads the course overview from its ContentActivity
 * host, shows the price and buy button while the course is not bought, and observes the
 * presenter's content tree to list the subfolders and contents of folderId. Row taps and the buy
 * button go to the ContentFragmentCallback that the host activity implements.
 */
package co.valmera.app.ui.common.videostore.batchdetail.content

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.videostore.content.ContentBaseModel
import co.valmera.app.data.model.videostore.content.CourseContentModel
import co.valmera.app.ui.base.BaseFragment
import co.valmera.app.ui.common.videostore.batchdetail.ContentActivity
import co.valmera.app.utils.CurrencyFormatter

/**
 * One level of a store course: the course's overview with its buy button while it is not bought,
 * and, for a subscriber, the folders and contents of this folder. A detail fragment shows one
 * content.
 */
class ContentFragment : BaseFragment() {

    private var callback: ContentFragmentCallback? = null
    private var folderId = -1
    private var courseId = -1
    private var contentModel: ContentBaseModel? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stays null when the host does not implement ContentFragmentCallback. Every use is
        // null-safe, and isCoursePurchased then counts as false.
        callback = context as? ContentFragmentCallback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_content, container, false)

    override fun setupViewsEntry(view: View?) {
        val root = view ?: return
        // -1 means the course root. newInstance sets no course id, so courseId stays -1 in that
        // case.
        folderId = arguments?.getInt(PARAM_FOLDER_ID, -1) ?: -1
        courseId = arguments?.getInt(PARAM_COURSE_ID, -1) ?: -1
        contentModel = arguments?.getSerializable(PARAM_CONTENT_MODEL) as ContentBaseModel?
        val title = root.findViewById<TextView>(R.id.tv_content_title)
        val price = root.findViewById<TextView>(R.id.tv_content_price)
        val buy = root.findViewById<Button>(R.id.btn_buy_course)
        // A content model means a single-content view: no price, no buy button and no list, so the
        // method returns before it touches the host.
        contentModel?.let {
            title.text = it.name
            price.visibility = View.GONE
            buy.visibility = View.GONE
            return
        }
        // The cast throws if the fragment is hosted by any activity other than ContentActivity.
        val host = requireActivity() as ContentActivity
        val course = host.overViewModel?.overViewCourseModel
        title.text = course?.details?.name
        // The payable amount, or 0 when it is missing, is formatted and followed by "/-".
        price.text = String.format("%s/-", CurrencyFormatter.getInstance()
            .formatAmount((course?.priceDetails?.totalPayableAmount ?: 0L).toString()))
        val purchased = callback?.isCoursePurchased() == true
        price.visibility = if (purchased) View.GONE else View.VISIBLE
        buy.visibility = if (purchased) View.GONE else View.VISIBLE
        // The buy button passes no sku and isSubscription false.
        buy.setOnClickListener { callback?.onPaymentRequested(null, false) }

        val list = root.findViewById<RecyclerView>(R.id.rv_content)
        list.layoutManager = LinearLayoutManager(context)
        // The observer is tied to the view lifecycle. It redraws the list each time the presenter
        // posts a tree, and once at the start if a tree is already loaded.
        host.presenter.courseContent.observe(viewLifecycleOwner) { showLevel(list, it) }
    }

    private fun showLevel(list: RecyclerView, tree: CourseContentModel) {
        val rows = ArrayList<Pair<String?, () -> Unit>>()
        // Subfolders are those whose parentId equals this level's folderId, and they are listed
        // before the contents.
        tree.folders?.filter { it.parentId == folderId }?.forEach { folder ->
            rows.add(folder.name to {
                callback?.onFolderContentSelected(folder.id, callback?.getAmount() ?: 0L, courseId, folder.name ?: "")
            })
        }
        // At the root (-1), contents come from the tree's top level. Otherwise they come from the
        // folder whose id is folderId, and there are none if no folder matches.
        val contents = if (folderId == -1) tree.contents else tree.folders?.firstOrNull { it.id == folderId }?.contents
        contents?.forEach { content ->
            rows.add(content.name to {
                // Each action reads the amount when the row is tapped, not when the row is built.
                callback?.onContentSelected(folderId, content, callback?.getAmount() ?: 0L, content.name ?: "")
            })
        }
        list.adapter = RowAdapter(rows)
    }

    private class RowAdapter(private val rows: List<Pair<String?, () -> Unit>>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_content_row, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = rows[position].first
            holder.itemView.setOnClickListener { rows[position].second() }
        }

        override fun getItemCount(): Int = rows.size
    }

    companion object {
        private const val PARAM_FOLDER_ID = "PARAM_FOLDER_ID"
        private const val PARAM_COURSE_ID = "PARAM_COURSE_ID"
        private const val PARAM_IS_FREE = "PARAM_IS_FREE"
        private const val PARAM_CONTENT_MODEL = "PARAM_CONTENT_MODEL"

        fun newInstance(folderId: Int, contentModel: ContentBaseModel) = ContentFragment().apply {
            arguments = Bundle().apply {
                putInt(PARAM_FOLDER_ID, folderId)
                putSerializable(PARAM_CONTENT_MODEL, contentModel)
            }
        }

        fun newInstanceForFolder(folderId: Int, courseId: Int, isFree: Int) = ContentFragment().apply {
            arguments = Bundle().apply {
                putInt(PARAM_FOLDER_ID, folderId)
                putInt(PARAM_COURSE_ID, courseId)
                putInt(PARAM_IS_FREE, isFree)
            }
        }
    }
}
