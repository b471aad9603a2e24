package co.valmera.app.ui.common.chat.filters

/** The extras of the chat filter screens. */
object ExtraKeys {
    /** 1 picks batches, any other value courses. */
    const val TYPE = "type"
    /** The picked items: a HashMap of id to UserType. */
    const val SELECTED_ITEMS = "selected_items"
}
