package co.valmera.app.utils

/**
 * A runtime-permission request and, once Android answers, its result: the screen passes one to
 * `requestPermission(...)` and gets the same object back in `onPermissionResult(...)`.
 */
abstract class PermissionResult(val code: Int, val permissions: List<String>) {

    private var granted = false

    /** Whether every permission asked for was granted. */
    fun isGranted(): Boolean = granted

    internal fun setGranted(value: Boolean) {
        granted = value
    }

    class Request(code: Int, permissions: List<String>) : PermissionResult(code, permissions)

    class CameraPermissionResult(code: Int, permissions: List<String>) : PermissionResult(code, permissions)

    class StoragePermissionResult(code: Int, permissions: List<String>) : PermissionResult(code, permissions)

    class AudioPermissionResult(code: Int, permissions: List<String>) : PermissionResult(code, permissions)
}
