/*
 * Wires the app's dependency graph with Dagger. AppComponent is the singleton root: AppModule
 * supplies the application as both Context and ValmeraApplication, and dataManager() exposes the
 * DataManager to code that is not injected. Each screen builds an ActivityComponent by passing an
 * ActivityModule holding its Activity to activityComponent(), then calls the inject overload for
 * its own type. That subcomponent adds per-screen bindings and a map from ViewModel classes to
 * providers, which ViewModelFactory reads when a ViewModelProvider asks for a view model.
 */
package co.valmera.app.di

import android.app.Activity
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.ui.common.recommendcourse.RecommendBundleCourseActivity
import co.valmera.app.ui.common.login.LoginBottomSheetActivityViewModel
import co.valmera.app.ui.common.loginV2.LoginBottomSheetActivity
import co.valmera.app.ui.common.loginV2.LoginLandingActivity
import co.valmera.app.ui.common.loginV2.OtpFragment
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.common.videostore.batchdetail.ContentActivity
import co.valmera.app.ui.common.videostore.coursedetail.CourseDetailActivity
import co.valmera.app.ui.common.videostore.genericfilters.allfilters.AllFiltersActivity
import co.valmera.app.ui.common.videostore.recommendCourse.RecommendCourseActivity
import co.valmera.app.leaderboard.LeaderboardFragment
import co.valmera.app.ui.profile.payments.StudentPaymentsFragment
import co.valmera.app.ui.antmedia.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.antmedia.ui.session.viewmodels.LiveSessionViewModel
import co.valmera.app.utils.rx.AppSchedulerProvider
import co.valmera.app.utils.rx.SchedulerProvider
import dagger.multibindings.IntoMap
import io.reactivex.disposables.CompositeDisposable
import co.valmera.app.ui.tutor.createclass.CreateClassActivity
import co.valmera.app.ui.tutor.createclass.UpdateClassActivity
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity
import co.valmera.app.ui.tutor.grow.posters.EditPosterActivity
import co.valmera.app.ui.tutor.posters.list.viewmodel.PostersViewModelV2
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts.AddStudentFromContactsActivity
import co.valmera.app.ui.tutor.batchdetails.students.addstudent.addmanually.AddContactManuallyActivity
import co.valmera.app.ui.tutor.batchdetails.students.bau.StudentErrorListInfoActivity
import co.valmera.app.ui.screens.batch.students.addstudent.contacts.AddStudentsFromContactsVM
import co.valmera.app.ui.common.videostore.editCourse.EditCourseActivity
import co.valmera.app.ui.base.BasePresenter
import co.valmera.app.ui.base.BaseView
import co.valmera.app.ui.common.notifications.create.CreateNotificationsActivity
import co.valmera.app.ui.common.notifications.details.NotificationDetailActivity
import co.valmera.app.ui.common.notifications.recieve.NotificationPanelActivity
import co.valmera.app.ui.common.edituserprofile.EditUserProfile
import co.valmera.app.ui.common.userprofile.editparent.AddEditParentActivity
import co.valmera.app.ui.common.userprofile.UserProfileActivity
import co.valmera.app.ui.tutor.batchdetails.homework.studenthw.StudentHwActivity
import co.valmera.app.ui.common.videostore.batchdetail.faculties.StoreFacultiesActivity
import co.valmera.app.ui.common.videostore.teststats.StoreTestStatsActivity
import co.valmera.app.ui.common.videostore.viewmodel.StoreFacultiesViewModel
import co.valmera.app.ui.common.chatV2.FeedbackActivity
import co.valmera.app.ui.common.chatV2.CustomerFeedbackViewModel
import co.valmera.app.ui.common.chat.chatwindow.ShowAllFiltersActivity
import co.valmera.app.ui.common.freeresources.studymaterial.newfolder.NewFolderActivity
import co.valmera.app.ui.common.resources.material.folder.NewFolderViewModel
import co.valmera.app.ui.common.liveClasses.AgoraLiveClassesActivity
import co.valmera.app.ui.common.liveClasses.courseList.CourseListLiveActivity
import co.valmera.app.ui.common.live.CourseListLiveViewModel
import co.valmera.app.ui.tutor.batchdetails.resources.ytcustom.YTPlayerActivity
import co.valmera.app.ui.tutor.batchdetails.resources.ytcustom.YTPlayerViewModel
import co.valmera.app.ui.tutor.couponManagement.couponCreationDiscountType.CouponCreateDiscountType
import co.valmera.app.ui.tutor.couponManagement.createCoupon.CreateCoupon
import co.valmera.app.ui.tutor.couponManagement.couponCourseDetails.CouponCourseDetails
import co.valmera.app.ui.tutor.couponManagement.coupondetails.CouponDetails
import co.valmera.app.ui.common.offline.download.OfflineDownloadActivity
import co.valmera.app.ui.common.offline.download.OfflineDownloadFilesActivity
import co.valmera.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.valmera.app.ui.common.videostore.webview.StoreWebViewActivity
import co.valmera.app.ui.common.videostore.webview.StoreCommonWebViewFragment
import co.valmera.app.ui.common.store.webview.StoreWebViewViewModel
import dagger.Binds
import dagger.MapKey
import dagger.Module
import dagger.Provides
import dagger.Subcomponent
import dagger.multibindings.Multibinds
import dagger.Component
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Scope
import javax.inject.Singleton
import kotlin.reflect.KClass

@Singleton
@Component(modules = [AppModule::class])
interface AppComponent {
    /**
     * Provision method for callers outside injection; SessionHelper.isTutorId reaches the
     * DataManager this way through ValmeraApplication.instance.appComponent.
     */
    fun dataManager(): DataManager

    fun activityComponent(module: ActivityModule): ActivityComponent
}

/**
 * Constructed by hand with the application instance, which Dagger cannot create; the same instance
 * answers both Context and ValmeraApplication requests.
 */
@Module
class AppModule(private val application: ValmeraApplication) {
    @Provides
    fun provideContext(): Context = application

    @Provides
    fun provideApplication(): ValmeraApplication = application
}

/**
 * A custom scope: Dagger keeps one instance of a binding annotated with it per ActivityComponent
 * instance, not per activity class.
 */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class PerActivity

/**
 * Injects activities and fragments: presenters come from [ActivityModule], view models from
 * [ViewModelModule] through [ViewModelFactory].
 */
@PerActivity
@Subcomponent(modules = [ActivityModule::class, ViewModelModule::class])
interface ActivityComponent {
    fun inject(activity: KSplashActivity)
    fun inject(activity: LiveSessionActivity)
    fun inject(activity: CourseDetailActivity)
    fun inject(activity: ContentActivity)
    fun inject(activity: RecommendBundleCourseActivity)
    fun inject(activity: AllFiltersActivity)
    fun inject(activity: RecommendCourseActivity)
    fun inject(fragment: StudentPaymentsFragment)
    fun inject(fragment: LeaderboardFragment)
    fun inject(activity: CreateClassActivity)
    fun inject(activity: UpdateClassActivity)
    fun inject(activity: SmsRechargeActivity)
    fun inject(activity: EditPosterActivity)
    fun inject(activity: AddStudentFromContactsActivity)
    fun inject(activity: AddContactManuallyActivity)
    fun inject(activity: StudentErrorListInfoActivity)
    fun inject(activity: LoginLandingActivity)
    fun inject(activity: LoginBottomSheetActivity)
    fun inject(fragment: OtpFragment)
    fun inject(activity: EditCourseActivity)
    fun inject(activity: NotificationPanelActivity)
    fun inject(activity: NotificationDetailActivity)
    fun inject(activity: CreateNotificationsActivity)
    fun inject(activity: AddEditParentActivity)
    fun inject(activity: EditUserProfile)
    fun inject(activity: UserProfileActivity)
    fun inject(activity: StudentHwActivity)
    fun inject(activity: StoreFacultiesActivity)
    fun inject(activity: StoreTestStatsActivity)
    fun inject(activity: FeedbackActivity)
    fun inject(activity: ShowAllFiltersActivity)
    fun inject(activity: NewFolderActivity)
    fun inject(activity: AgoraLiveClassesActivity)
    fun inject(activity: CourseListLiveActivity)
    fun inject(activity: YTPlayerActivity)
    fun inject(activity: CouponCreateDiscountType)
    fun inject(activity: CreateCoupon)
    fun inject(activity: CouponCourseDetails)
    fun inject(activity: CouponDetails)
    fun inject(activity: OfflineDownloadActivity)
    fun inject(activity: OfflineDownloadFilesActivity)
    fun inject(activity: OnlineExoPlayerActivity)
    fun inject(activity: StoreWebViewActivity)
    fun inject(fragment: StoreCommonWebViewFragment)
}

/**
 * Holds the screen's Activity for injection; the caller creates it and passes it into
 * activityComponent().
 */
@Module
class ActivityModule(private val activity: Activity) {
    @Provides
    fun provideActivity(): Activity = activity

    /**
     * Unscoped, so every injection point gets a new CompositeDisposable, and two classes in one
     * screen never share one.
     */
    @Provides
    fun provideCompositeDisposable(): CompositeDisposable = CompositeDisposable()

    @Provides
    fun provideSchedulerProvider(provider: AppSchedulerProvider): SchedulerProvider = provider

    /**
     * Builds a plain BasePresenter for views typed exactly as BaseView, using the DataManager from
     * the parent AppComponent; unscoped, so each injection gets a new presenter.
     */
    @Provides
    fun provideBasePresenter(dataManager: DataManager): BasePresenter<BaseView> = BasePresenter(dataManager)
}

/**
 * Map key for the view model map: the KClass argument becomes a Class key of the map, which is
 * what ViewModelFactory looks up by.
 */
@MustBeDocumented
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
@MapKey
annotation class ViewModelKey(val value: KClass<out ViewModel>)

@Module
abstract class ViewModelModule {
    @Multibinds
    abstract fun viewModels(): Map<Class<out ViewModel>, ViewModel>

    @Binds
    @IntoMap
    @ViewModelKey(LiveSessionViewModel::class)
    abstract fun bindLiveSessionViewModel(viewModel: LiveSessionViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(LoginBottomSheetActivityViewModel::class)
    abstract fun bindLoginViewModel(viewModel: LoginBottomSheetActivityViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(CourseListLiveViewModel::class)
    abstract fun bindCourseListLiveViewModel(viewModel: CourseListLiveViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(StoreWebViewViewModel::class)
    abstract fun bindStoreWebViewViewModel(viewModel: StoreWebViewViewModel): ViewModel

    /**
     * Not a map entry: any request for ViewModelProvider.Factory gets ViewModelFactory, which
     * carries the whole map.
     */
    @Binds
    abstract fun bindFactory(factory: ViewModelFactory): ViewModelProvider.Factory

    @Binds
    @IntoMap
    @ViewModelKey(YTPlayerViewModel::class)
    abstract fun bindYTPlayerViewModel(viewModel: YTPlayerViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PostersViewModelV2::class)
    abstract fun bindPostersViewModelV2(viewModel: PostersViewModelV2): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(AddStudentsFromContactsVM::class)
    abstract fun bindAddStudentsFromContactsVM(viewModel: AddStudentsFromContactsVM): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(StoreFacultiesViewModel::class)
    abstract fun bindStoreFacultiesViewModel(viewModel: StoreFacultiesViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(CustomerFeedbackViewModel::class)
    abstract fun bindCustomerFeedbackViewModel(viewModel: CustomerFeedbackViewModel): ViewModel

    /**
     * To add a view model, add a method like this one with its own key; ViewModelFactory needs no
     * change.
     */
    @Binds
    @IntoMap
    @ViewModelKey(NewFolderViewModel::class)
    abstract fun bindNewFolderViewModel(viewModel: NewFolderViewModel): ViewModel
}

/**
 * Makes each view model that [ViewModelModule] binds into the map.
 */
class ViewModelFactory @Inject constructor(
    private val creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>
) : ViewModelProvider.Factory {
    /**
     * The cast to T is unchecked but holds: an exact match yields an instance of T, and the
     * fallback only picks keys that are subclasses of T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Lookup runs in two steps: first the exact class, then the first entry whose key is a
        // subclass of modelClass, in map iteration order. Asking for ViewModel itself therefore
        // matches whichever entry comes first; a class with neither match throws.
        val creator = creators[modelClass]
            ?: creators.entries.firstOrNull { modelClass.isAssignableFrom(it.key) }?.value
            ?: throw IllegalArgumentException("unknown model class $modelClass")
        // Provider.get() builds a new instance on each call because the bindings are unscoped;
        // ViewModelProvider stores the result per owner, so one screen gets one.
        return creator.get() as T
    }
}
