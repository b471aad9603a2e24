package co.valmera.app.data.network.services

import co.valmera.app.ui.screens.batch.students.addstudent.contacts.AddContactsResponse
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Adds people to a batch or course: students, faculty, caretakers, a student's parent; and
 * resubmits the contacts the server refused once they are corrected.
 */
interface StudentsService {
    @POST("tutor/contacts/add")
    fun addContacts(@Body body: JsonObject): Observable<AddContactsResponse>

    @POST("tutor/contacts/update")
    fun updateContacts(@Body body: JsonObject): Observable<AddContactsResponse>
}
