/*
 * Holds the state of a class form: the batch's subject and faculty lists loaded by fetchBatchData,
 * the picked subject and faculty, and the start and end times, all set by the screen through the
 * setters. createClasses and updateClass read the picked subject and faculty into their request
 * bodies, so the picks must be set before either is called. Each request shows loading and tells
 * the view on success.
 */
package co.valmera.app.ui.tutor.createclass

import co.valmera.app.data.DataManager
import co.valmera.app.data.model.base.NameId
import co.valmera.app.data.model.days.DayV2
import co.valmera.app.data.model.login.UserModel
import co.valmera.app.data.network.services.TutorService
import co.valmera.app.ui.base.BasePresenter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import javax.inject.Inject

/** A batch's subjects and faculties, from which a class's pair is picked. */
data class BatchDataResponse(val subjects: ArrayList<NameId>? = null, val faculties: ArrayList<NameId>? = null)

/**
 * Creates a batch's classes or updates one: the batch's subjects and faculties, the picked pair
 * and times, and the timetable calls.
 */
class ClassPresenter<V : CreateClassView> @Inject constructor(dataManager: DataManager) : BasePresenter<V>(dataManager) {

    private var batchId = -1
    private var subjectList = ArrayList<NameId>()
    private var facultyList = ArrayList<NameId>()
    private var selectedSubject: NameId? = null
    private var selectedFaculty: NameId? = null
    private var startTime: String? = null
    private var endTime: String? = null

    private val service: TutorService get() = dataManager.getService(TutorService::class.java)

    fun setBatchId(batchId: Int) {
        this.batchId = batchId
    }

    /** Loads the batch's subjects and faculties for the pickers. */
    fun fetchBatchData(batchCode: String, ownerUid: Int, ownerName: String) {
        execute(service.getBatchData(batchCode, ownerUid, ownerName), {
            // A list missing from the server becomes an empty one, so the getters never return
            // null.
            subjectList = it.subjects ?: ArrayList()
            facultyList = it.faculties ?: ArrayList()
            // onDataEmpty fires only when both lists are empty; one non-empty list is enough for
            // onDataLoaded.
            if (subjectList.isEmpty() && facultyList.isEmpty()) mvpView?.onDataEmpty() else mvpView?.onDataLoaded()
        })
    }

    /** Sends one class per selected day and time, all with the picked subject and faculty. */
    fun createClasses(days: ArrayList<DayV2>, batchId: Int) {
        val classes = JsonArray()
        // Unselected days are skipped, and each timing of a selected day becomes one entry: two
        // selected days with two and one timings give three classes.
        days.filter { it.isSelected }.forEach { day ->
            day.timingList.forEach { timing ->
                classes.add(JsonObject().apply {
                    addProperty("day", day.dayNumber)
                    addProperty("start", timing.dayStartTime)
                    addProperty("end", timing.dayEndTime)
                })
            }
        }
        val body = JsonObject().apply {
            // With no pick the id is null, and Gson's addProperty then stores a JSON null under
            // the key.
            addProperty("subjectId", selectedSubject?.id)
            addProperty("facultyId", selectedFaculty?.id)
            add("classes", classes)
        }
        mvpView?.showLoading()
        execute(service.createClasses(batchId, body), {
            mvpView?.hideLoading()
            mvpView?.onTimingSaved()
        })
    }

    /** Saves the picked subject, faculty and times on the class [id]. */
    fun updateClass(id: Int, batchId: Int) {
        val body = JsonObject().apply {
            addProperty("subjectId", selectedSubject?.id)
            addProperty("facultyId", selectedFaculty?.id)
            // Unlike createClasses, a single class carries one start and one end, taken from the
            // stored times rather than from days.
            addProperty("start", startTime)
            addProperty("end", endTime)
        }
        mvpView?.showLoading()
        execute(service.updateClass(batchId, id, body), {
            mvpView?.hideLoading()
            mvpView?.onUpdateSuccess()
        })
    }

    /**
     * Returns the stored list itself, not a copy, so the caller's changes show here.
     */
    fun getSubjectList(): ArrayList<NameId> = subjectList

    fun setSubjectList(list: ArrayList<NameId>) {
        subjectList = list
    }

    fun getFacultyList(): ArrayList<NameId> = facultyList

    fun setFacultyList(list: ArrayList<NameId>) {
        facultyList = list
    }

    fun getSelectedSubject(): NameId? = selectedSubject

    fun setSelectedSubject(subject: NameId?) {
        selectedSubject = subject
    }

    fun getSelectedFaculty(): NameId? = selectedFaculty

    fun setSelectedFaculty(faculty: NameId?) {
        selectedFaculty = faculty
    }

    fun getStartTime(): String? = startTime

    fun setStartTime(time: String?) {
        startTime = time
    }

    fun getEndTime(): String? = endTime

    fun setEndTime(time: String?) {
        endTime = time
    }

    override fun isTutor(): Boolean = dataManager.isTutor

    /**
     * With no current user an empty UserModel is returned, so callers never get null.
     */
    fun getTutor(): UserModel = dataManager.getCurrentUser() ?: UserModel()
}
