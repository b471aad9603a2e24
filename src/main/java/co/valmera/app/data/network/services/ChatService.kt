package co.valmera.app.data.network.services

import co.valmera.app.data.model.chatV2.filters.FiltersData
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/** Chat: the tutor's batches or courses that a chat filter picks from. */
interface ChatService {
    @GET("chat/filters")
    fun getFilters(@Query("type") type: String, @Query("search") search: String?, @Query("offset") offset: Int,
                   @Query("limit") limit: Int): Observable<FiltersData>
}
