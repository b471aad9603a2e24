/*
 * Lists leaderboard rows in a RecyclerView backed by the caller's own list, which clear and addAll
 * change in place.
 */
package co.valmera.app.leaderboard

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.valmera.app.R
import co.valmera.app.data.model.leaderboard.Leaderboard

/** The rows of a leaderboard: rank, name (with the batch) and score. */
class LeaderboardAdapter(private val context: Context, private val items: ArrayList<Leaderboard>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun addAll(list: List<Leaderboard>) {
        val start = items.size
        items.addAll(list)
        // Announces only the appended rows: with 20 rows shown and 20 more added, positions 20 to
        // 39 are inserted.
        notifyItemRangeInserted(start, list.size)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_leaderboard, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = items[position]
        with(holder.itemView) {
            findViewById<TextView>(R.id.tv_rank).text = row.rank.toString()
            // Null parts are left out: name A with no batch shows A, and with batch B it shows A ·
            // B.
            findViewById<TextView>(R.id.tv_student_name).text = listOfNotNull(row.name, row.batchName).joinToString(" · ")
            // The score goes through the score_value string resource, which decides its format.
            findViewById<TextView>(R.id.tv_score).text = context.getString(R.string.score_value, row.score)
        }
    }
}
