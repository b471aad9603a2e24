// Stand-in for the flow-based network observer the app imports (network.connectivity.flow), not
// in this build: flows of "internet reachable" and of the active network's state, read from the
// system's ConnectivityManager when collected.
package network.connectivity.flow

import android.content.Context
import android.net.ConnectivityManager
import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class Connectivity(private val available: Boolean) {
    fun isAvailable() = available
}

class ConnectivityObserver {
    fun observeInternetConnectivity(): Flow<Boolean> = flow {
        emit(runCatching { InternetAvailabilityChecker.getInstance().isConnected() }.getOrDefault(false))
    }

    @Suppress("DEPRECATION")
    fun observeNetworkConnectivity(context: Context): Flow<Connectivity> = flow {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        emit(Connectivity(cm.activeNetworkInfo?.isConnected == true))
    }
}
