package co.valmera.app.data.model.studentprofile

/**
 * The backend's profile answer: whose profile it is and the tabs to show.
 */
data class TabsResponseModel(val data: TabsResponse? = null) {
    data class TabsResponse(val metaData: MetaData = MetaData(), val tabs: ArrayList<Tab> = ArrayList())
}
