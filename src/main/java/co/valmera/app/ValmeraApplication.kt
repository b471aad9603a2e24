package co.valmera.app

import com.google.firebase.FirebaseApp
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.provider.Settings
import co.valmera.app.di.AppComponent
import co.valmera.app.di.AppModule
import co.valmera.app.di.DaggerAppComponent
import co.valmera.app.ui.common.offline.manager.DownloadHelper
import co.valmera.app.utils.RxBus
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker
import androidx.work.Configuration
import java.io.File
import java.util.concurrent.Executors

/**
 * The application: builds the Dagger graph and holds the app-wide event bus.
 */
class ValmeraApplication : Application(), Configuration.Provider {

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

    /** WorkManager starts on demand with the default configuration (file downloads run there). */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    /** The live session the user is in; -1 when none. */
    var liveSessionId: Int = -1

    private var downloadCache: Cache? = null
    private var downloadManager: DownloadManager? = null
    private var downloadHelper: DownloadHelper? = null

    /** The store page's securedDownloads flag and download kind (2: a video) of its last download. */
    private var securedDownloads: Int = -1
    private var downloadType: Int = 0

    /** Where downloaded documents are kept (offline records name their files relative to it). */
    val offlineDirectory: File get() = File(filesDir, "offline").apply { mkdirs() }

    /** The bytes that offline downloads take: documents and the downloaded videos' cache. */
    fun getOfflineStorageUsed(): Long =
        offlineDirectory.walk().filter { it.isFile }.sumOf { it.length() } + getDownloadCache().cacheSpace

    @Synchronized
    fun getDownloadCache(): Cache = downloadCache ?: SimpleCache(File(filesDir, "downloads"), NoOpCacheEvictor(),
        ExoDatabaseProvider(this)).also { downloadCache = it }

    /** ExoPlayer's download manager: its index holds the downloaded videos and their states. */
    @Synchronized
    fun getDownloadManager(): DownloadManager = downloadManager ?: DownloadManager(this, ExoDatabaseProvider(this),
        getDownloadCache(), buildHttpDataSourceFactory(), Executors.newFixedThreadPool(2)).also { downloadManager = it }

    @Synchronized
    fun getDownloadHelper(): DownloadHelper = downloadHelper ?: DownloadHelper(getDownloadManager(), bus).also { downloadHelper = it }

    fun buildRenderersFactory(preferExtensionDecoders: Boolean): RenderersFactory = DefaultRenderersFactory(this)
        .setExtensionRendererMode(if (preferExtensionDecoders) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
            else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)

    fun buildHttpDataSourceFactory(): DataSource.Factory = DefaultHttpDataSource.Factory().setUserAgent("Mobile-Android")

    fun setSecuredDownloads(secured: Int) {
        securedDownloads = secured
    }

    fun setDownloadType(type: Int) {
        downloadType = type
    }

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
