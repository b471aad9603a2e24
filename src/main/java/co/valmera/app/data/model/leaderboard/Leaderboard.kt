package co.valmera.app.data.model.leaderboard

import com.google.gson.annotations.SerializedName

/** One row of a leaderboard: a student's rank and score. */
class Leaderboard(
    @SerializedName("rank") val rank: Int,
    @SerializedName("userId") val userId: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("batchName") val batchName: String?,
    @SerializedName("score") val score: Double
)

/** A page of a leaderboard, the batches it can be filtered by and the text that goes with a share. */
class LeaderboardResponse(
    @SerializedName("leaderboard") val leaderboard: ArrayList<Leaderboard>?,
    @SerializedName("batches") val batches: ArrayList<co.valmera.app.data.model.base.NameId>?,
    @SerializedName("hasMore") val hasMore: Boolean,
    @SerializedName("shareText") val shareText: String?
)
