package co.valmera.app.data.network.services

import co.valmera.app.data.model.notices.history.Attachment
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface FileService {
    /** Uploads a file's bytes; the answer names the URL it is served at. */
    @POST("uploads")
    fun upload(@Query("name") name: String, @Body file: RequestBody): Observable<Attachment>
}
