/*
 * Fetches leaderboards a page at a time through offset and limit, either for a test with its batch
 * test id and batch ids or for one content of a course. Both calls return a LeaderboardResponse.
 */
package co.valmera.app.data.network.services

import co.valmera.app.data.model.leaderboard.LeaderboardResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface LeaderboardService {
    /**
     * batchIds is a single String, so the caller joins several ids into it before the call.
     */
    @GET("leaderboard/tests/{testId}")
    fun getTestLeaderboard(
        @Path("testId") testId: Int,
        @Query("batchTestId") batchTestId: Int,
        @Query("batchIds") batchIds: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): Observable<LeaderboardResponse>

    @GET("leaderboard/courses/{courseId}/contents/{contentId}")
    fun getCourseLeaderboard(
        @Path("courseId") courseId: Int,
        @Path("contentId") contentId: Int,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): Observable<LeaderboardResponse>
}
