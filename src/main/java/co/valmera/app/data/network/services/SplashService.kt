/*
 * Declares the startup checks as GETs returning RxJava Observables: the app version, sent with its
 * code, name, country and time zone, and the blocked-package list.
 */
package co.valmera.app.data.network.services

import co.valmera.app.data.model.splash.BlockedPackagesResponse
import co.valmera.app.data.model.splash.VersionResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface SplashService {
    /**
     * All four values are required and are URL-encoded into the query.
     */
    @GET("app/version")
    fun checkVersion(
        @Query("versionCode") versionCode: Int,
        @Query("versionName") versionName: String,
        @Query("countryCode") countryCode: String,
        @Query("timeZone") timeZone: String
    ): Observable<VersionResponse>

    /** The apps that may not run beside protected content. */
    @GET("app/blocked-packages")
    fun getBlockedPackages(): Observable<BlockedPackagesResponse>
}
