package co.valmera.app.ui.base

enum class ResourceStatus { LOADING, SUCCESS, ERROR }

/**
 * A view model's result for a screen: loading, the data, or the error.
 */
data class Resource<out T>(val status: ResourceStatus, val data: T?, val error: Throwable? = null) {
    val message: String? get() = error?.message

    companion object {
        fun <T> loading(data: T? = null): Resource<T> = Resource(ResourceStatus.LOADING, data)
        fun <T> success(data: T?): Resource<T> = Resource(ResourceStatus.SUCCESS, data)
        fun <T> error(error: Throwable?, data: T? = null): Resource<T> = Resource(ResourceStatus.ERROR, data, error)
    }
}
