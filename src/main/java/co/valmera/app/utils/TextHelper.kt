package co.valmera.app.utils

import co.valmera.app.data.model.base.NameId

/** Texts made from lists. */
object TextHelper {
    /** The names, comma-separated ("Physics, Revision"). */
    @JvmStatic
    fun getNamesText(items: List<NameId>?): String = items.orEmpty().mapNotNull { it.name }.joinToString(", ")
}
