package androidx.databinding

import android.view.View
import co.valmera.app.R
import co.valmera.app.databinding.LiveSessionBinding

/**
 * The data-binding mapper that DataBindingUtil loads by this name (normally generated): it binds
 * each data-binding layout of the app to its hand-written binding class.
 */
class DataBinderMapperImpl : DataBinderMapper() {
    private val binders: Map<Int, (View) -> ViewDataBinding> = mapOf(
        R.layout.activity_live_session to { v: View -> LiveSessionBinding(v) }
    )

    override fun getDataBinder(bindingComponent: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        binders[layoutId]?.invoke(view)

    override fun getDataBinder(bindingComponent: DataBindingComponent?, views: Array<out View>, layoutId: Int): ViewDataBinding? =
        views.firstOrNull()?.let { getDataBinder(bindingComponent, it, layoutId) }

    override fun getLayoutId(tag: String?): Int = 0

    override fun convertBrIdToString(localId: Int): String? = null
}
