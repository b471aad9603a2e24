package co.valmera.app.data.model.login

/**
 * The signed-in user, as the backend returns it when an OTP is verified.
 */
data class UserModel(
    val id: Int = -1,
    val name: String? = null,
    val mobile: String? = null,
    val email: String? = null,
    val type: Int = 0,
    val orgId: Int = 0,
    val smsEnabled: Int? = 0,
    val tutorId: Int = -1,
    val imageUrl: String? = null,
    val hasNotificationAccess: Int = 0,
    val hasEditPermission: Int = 0,
    val canManageBatches: Int = 0
)
