package co.valmera.app.data.model.studentprofile

/** A profile tab's rows (a batch, a course, a test result, an assignment): a title and a line under it. */
data class ProfileTabItems(val data: ArrayList<Item>? = null) {
    data class Item(val id: Int? = null, val title: String? = null, val subtitle: String? = null)
}
