package co.valmera.app

import com.google.firebase.FirebaseApp
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.provider.Settings
import co.valmera.app.di.AppComponent
import co.valmera.app.di.AppModule
import co.valmera.app.di.DaggerAppComponent
import co.valmera.app.utils.RxBus
import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker

/**
 * The application: builds the Dagger graph and holds the app-wide event bus.
 */
class ValmeraApplication : Application() {

    lateinit var appComponent: AppComponent
        private set

    private val bus = RxBus()

    override fun onCreate() {
        super.onCreate()
        instance = this
        context = this
        appComponent = DaggerAppComponent.builder().appModule(AppModule(this)).build()
        InternetAvailabilityChecker.init(this)
        FirebaseApp.initializeApp(this)
    }

    fun getEventBus(): RxBus = bus

    /** The live session the user is in; -1 when none. */
    var liveSessionId: Int = -1

    companion object {
        @JvmStatic
        lateinit var instance: ValmeraApplication
            private set

        @SuppressLint("StaticFieldLeak")
        @JvmStatic
        lateinit var context: Context
            private set

        @SuppressLint("HardwareIds")
        @JvmStatic
        fun getDeviceId(): String =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }
}
