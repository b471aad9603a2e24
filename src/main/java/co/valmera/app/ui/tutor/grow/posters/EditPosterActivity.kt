package co.valmera.app.ui.tutor.grow.posters

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.ValmeraApplication
import co.valmera.app.R
import co.valmera.app.data.model.grow.posters.PosterItemModel
import co.valmera.app.ui.base.BaseActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.github.siyamed.shapeimageview.CircularImageView
import kotlinx.android.synthetic.main.activity_edit_poster.*
import co.valmera.app.bus.events.ShareEvent
import co.valmera.app.data.analytics.Analytics
import co.valmera.app.data.analytics.events.EventTracker
import co.valmera.app.data.settings.config.AppConfig
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.tutor.posters.list.viewmodel.PostersViewModelV2
import co.valmera.app.ui.tutor.posters.sheets.DownloadAndShareBottomSheet
import co.valmera.app.ui.tutor.posters.sheets.EditPosterBottomSheet
import co.valmera.app.utils.CurrencyFormatter
import co.valmera.app.utils.ErrorLogger
import co.valmera.app.utils.ImageLoader
import co.valmera.app.utils.StorageHelper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.HashMap

class EditPosterActivity : BaseActivity(), EditPosterBottomSheet.Listener,
    DownloadAndShareBottomSheet.Listener {

    private lateinit var viewModel: PostersViewModelV2
    private var poster: PosterItemModel? = null
    private var orgName: String = ""
    private var phone: String = ""
    private val flags = PosterFlags()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_poster)
        setSupportActionBar(findViewById<Toolbar>(co.valmera.eca.R.id.toolbar))
        getActivityComponent().inject(this)
        viewModel = ViewModelProvider(this, vmFactory)[PostersViewModelV2::class.java]
        readIntentExtras()
        setupClickListeners()
        // Initial bind with defaults
        bindPoster(poster, getString(R.string.app_name), trimmedUserPhone())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // -------- Setup --------
    private fun readIntentExtras() {
        if (intent.hasExtra("PARAM_POSTER_ITEM")) {
            poster = intent.getParcelableExtra("PARAM_POSTER_ITEM")
            trackEvent("grow_poster_click")
        }
        orgName = getString(R.string.app_name)
        phone = trimmedUserPhone()
    }

    private fun setupClickListeners() {
        ll_edit.setOnClickListener { onEditClick(it) }
        ll_share_whatsapp.setOnClickListener { onShareClick(it) }
    }

    // -------- Bind --------
    private fun bindPoster(model: PosterItemModel?, orgName: String, phone: String) {
        model?.run {
            when (this.type) {
                "TEMP_WITH_LOGO" -> {
                    poster_with_logo.visibility = View.VISIBLE
                    poster_without_logo.visibility = View.GONE
                    poster_with_tips.visibility = View.GONE
                    /* track presence of fields */
                    markFilledFields(this)
                    setTextOrHide(this.heading, tv_heading_with_logo)
                    setTextOrHide(this.title1, tv_title1_with_logo)
                    setTextOrHide(this.title2, tv_title2_with_logo)
                    setTextOrHide(orgName, tv_orgName_with_logo)
                    setTextOrHide(phone, tv_whatsapp_with_logo)
                    setLogo(this.app_icon, org_logo)
                    loadBackground(this.bgImage!!)
                }

                "TEMP_WITHOUT_LOGO" -> {
                    poster_without_logo.visibility = View.VISIBLE
                    poster_with_logo.visibility = View.GONE
                    poster_with_tips.visibility = View.GONE
                    markFilledFields(this)
                    setTextOrHide(this.heading, tv_heading_without_logo)
                    setTextOrHide(this.title1, tv_title1_without_logo)
                    setTextOrHide(this.title2, tv_title2_without_logo)
                    setTextOrHide(orgName, tv_orgName_without_logo)
                    setTextOrHide(phone, tv_whatsapp_without_logo)
                    setLayoutVisibility(phone, ll_whatsapp_without_logo)
                    loadBackground(this.bgImage!!)
                }

                else -> {
                    // Tips template
                    poster_with_tips.visibility = View.VISIBLE
                    poster_without_logo.visibility = View.GONE
                    poster_with_logo.visibility = View.GONE
                    markFilledFields(this)
                    setTextOrHide(this.heading, tv_heading_with_tips)
                    setTextOrHide(this.tip_1, tv_tip1)
                    setTextOrHide(this.tip_2, tv_tip2)
                    setTextOrHide(this.tip_3, tv_tip3)
                    setTextOrHide(this.tip_4, tv_tip4)
                    setTextOrHide(orgName, tv_orgName)
                    setTextOrHide(phone, tv_whatsapp)
                    setLayoutVisibility(phone, ll_whatsapp)
                    loadBackground(this.bgImage!!)
                }
            }
        }
    }

    override fun onPosterEdited(posterItemModel: PosterItemModel, orgName: String, phone: String) {
        trackEvent("grow_poster_edit_save_click")
        this@EditPosterActivity.orgName = orgName
        this@EditPosterActivity.phone = phone
        this@EditPosterActivity.poster = posterItemModel
        this@EditPosterActivity.bindPoster(posterItemModel, orgName, phone)
    }

    private fun loadBackground(link: String) {
        Glide.with(this@EditPosterActivity)
            .asBitmap()
            .load(link)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    val bitmapDrawable: Drawable = BitmapDrawable(resources, resource)
                    cv_poster.background = bitmapDrawable
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }

    // -------- Sheets --------
    private fun onEditClick(v: View) {
        if (poster?.id != null && poster?.type != null) {
            trackEvent("grow_poster_edit_click")
        }
        EditPosterBottomSheet.newInstance(poster!!, orgName, phone, flags).apply {
            setListener(this@EditPosterActivity)
            showSheet("EditPosterBottomSheet", this@EditPosterActivity)
        }
    }


    private fun onShareClick(v: View) {
        if (poster?.id != null) {
            trackEvent("grow_poster_share_click")
        }
        saveShareImage()
        showDownloadAndShareSheet()
        poster?.id?.let {
            viewModel.onPosterShared(it)
        }
    }

    override fun isSharingEnabled(): Boolean =
        ViewUtils.isOne(viewModel.getDataManager().getSharingFlag())

    // -------- Share --------

    override fun onWhatsappShareClick() {
        trackShareMedium("WhatsApp")
        poster?.let {
            sendActionEvent("Poster WhatsappShareClick", it.id, it.type, this)
        }
        val imagePath = File(this.cacheDir, ".")
        val imageReceived = File(imagePath, "image.png")
        val uri: Uri = FileProvider.getUriForFile(
            this,
            this.resources.getString(R.string.valmera_provider_authority),
            imageReceived
        )
        val share = this.resources.getString(R.string.share_poster_message)
        val message = share.replace("***", getString(R.string.app_name))
        val formattedMessage = message.replace(
            "\$\$\$",
            "http://poster-share.example/app/home/app/home?orgCode=${AppConfig.getOrgCode()}"
        )

        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uri, this.contentResolver.getType(uri))
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.putExtra(Intent.EXTRA_TEXT, formattedMessage)
        intent.setPackage("com.whatsapp")

        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            //app is not installed
            CurrencyFormatter.getInstance().shareText(formattedMessage, this)
        }
    }

    override fun onFacebookShareClick() {
        trackShareMedium("Facebook")
        poster?.let {
            sendActionEvent("Poster FacebookShareClick", it.id, it.type, this)
        }
        val imagePath = File(this.cacheDir, ".")
        val imageReceived = File(imagePath, "image.png")
        val uri: Uri = FileProvider.getUriForFile(
            this,
            this.resources.getString(R.string.valmera_provider_authority),
            imageReceived
        )

        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uri, this.contentResolver.getType(uri))
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        val share = this.resources.getString(R.string.share_poster_message)
        val message = share.replace("***", getString(R.string.app_name))
        val formattedMessage = message.replace(
            "\$\$\$",
            "http://poster-share.example/app/home/app/home?orgCode=${AppConfig.getOrgCode()}"
        )
        intent.putExtra(Intent.EXTRA_TEXT, formattedMessage)
        intent.setPackage("com.facebook.katana")

        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            showToast(getString(R.string.facebook_not_installed))
        }
    }

    override fun onMoreShareClick() {
        trackShareMedium("More")
        val imagePath = File(this.cacheDir, ".")
        val imageReceived = File(imagePath, "image.png")
        val uri: Uri = FileProvider.getUriForFile(
            this,
            this.resources.getString(R.string.valmera_provider_authority),
            imageReceived
        )
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uri, this.contentResolver.getType(uri))
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        val share = this.resources.getString(R.string.share_poster_message)
        val message = share.replace("***", getString(R.string.app_name))
        val formattedMessage = message.replace(
            "\$\$\$",
            "http://poster-share.example/app/home/app/home?orgCode=${AppConfig.getOrgCode()}"
        )

        intent.putExtra(Intent.EXTRA_TEXT, formattedMessage)
        this.startActivity(Intent.createChooser(intent, getString(R.string.choose_app)))

    }

    override fun onDownloadClick() {
        trackEvent("grow_poster_download_click")
        trackShareMedium("Download")
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showToast(getString(R.string.downloading))
            try {
                StorageHelper.saveImage(getPosterBitmap(), this, "poster")
                showToast(getString(R.string.download_completed))
            } catch (e: IOException) {
                e.printStackTrace()
                showToast(getString(R.string.download_failed))
            }

        } else {
            requestPermission(
                345,
                *viewModel.getPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            )
        }
    }

    private fun showDownloadAndShareSheet() {
        DownloadAndShareBottomSheet.newInstance()
            .showSheet("DownloadAndShareBottomSheet", this)
        (applicationContext as ValmeraApplication).getEventBus().send(ShareEvent())
    }


    // -------- Shared --------
    private fun setTextOrHide(value: String?, view: TextView) {
        if (value.isNullOrEmpty()) view.visibility = View.GONE
        else {
            view.visibility = View.VISIBLE
            view.text = value
        }
    }

    private fun setLayoutVisibility(value: String?, layout: LinearLayout) {
        if (value.isNullOrEmpty()) {
            layout.visibility = View.GONE
        } else {
            layout.visibility = View.VISIBLE
        }
    }

    private fun setLogo(link: String?, view: CircularImageView) {
        if (link.isNullOrEmpty()) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            ImageLoader.loadImage(view, link)
        }
    }

    private fun trimmedUserPhone(): String {
        return trimCountryCode(userPhone)
    }

    private fun trimCountryCode(phone: String): String {
        return when {
            phone.length == 12 -> phone.substring(2, phone.length)
            (phone.length == 13 && phone.startsWith("+")) -> phone.substring(3, phone.length)
            else -> phone
        }
    }

    private fun getPosterBitmap(): Bitmap {
        cv_poster.isDrawingCacheEnabled = true
        cv_poster.buildDrawingCache()
        val bitmap: Bitmap = cv_poster.drawingCache
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        return bitmap
    }

    private fun saveShareImage() {
        try {
            val cachePath = File(this.cacheDir, ".")
            cachePath.mkdirs()
            val fileOutputStream = FileOutputStream("$cachePath" + "/image.png")
            val bitmap: Bitmap = getPosterBitmap()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
            fileOutputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun trackEvent(event: String) {
        try {
            val params: HashMap<String, Any> = HashMap()
            poster?.id?.let {
                params["poster_id"] = it
            }
            poster?.type?.let {
                params["poster_type"] = it
            }
            if (viewModel.isTutor())
                params["tutor_id"] = viewModel.getDataManager().getTutorId()
            params["screen_name"] = "screen_marketing_collateral"
            EventTracker.trackEvent(event, params, this)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    private fun trackShareMedium(medium: String) {
        try {
            val params: HashMap<String, Any> = HashMap()
            poster?.let {
                params["poster_id"] = it.id
            }
            poster?.let { poster ->
                poster.type?.let {
                    params["poster_type"] = it
                }
            }
            params["screen_name"] = "screen_marketing_collateral"
            params["share_medium"] = medium
            if (viewModel.isTutor())
                params["tutor_id"] = viewModel.getDataManager().getTutorId()
            EventTracker.trackEvent(
                "grow_poster_share_medium_click",
                params,
                this
            )
        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }

    private fun buildPosterParams(posterId: Int, posterType: String?): HashMap<String, Any>? {
        var params: HashMap<String, Any>? = null
        try {
            params = HashMap<String, Any>()
            params["POSTER_ID"] = posterId

            if (posterType != null) {
                params["POSTER_TYPE"] = posterType
            }
            params["CT_APP_VERSION"] = "1.4.58.4"
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            params = null
        }
        return params
    }

    private fun sendActionEvent(action: String, posterId: Int, posterType: String?, context: Context) {
        val map = buildPosterParams(posterId, posterType)
        map?.let {
            it["ACTION"] = action
            Analytics.logEvent(context, it)
        }
    }

    private fun markFilledFields(model: PosterItemModel) = with(model) {
        // mark fields that have non-blank text
        if (ViewUtils.hasValue(heading?.trim())) {
            flags.heading = true
        }
        if (ViewUtils.hasValue(title1?.trim())) flags.title1 = true
        if (ViewUtils.hasValue(title2?.trim())) flags.title2 = true
        if (ViewUtils.hasValue(title3?.trim())) flags.title3 = true

        if (ViewUtils.hasValue(tip_1?.trim())) flags.tip1 = true
        if (ViewUtils.hasValue(tip_2?.trim())) flags.tip2 = true
        if (ViewUtils.hasValue(tip_3?.trim())) flags.tip3 = true
        if (ViewUtils.hasValue(tip_4?.trim())) flags.tip4 = true

        // org name and phone are always marked
        flags.orgName = true
        flags.phone = true
    }

    class PosterFlags {
        var heading = false
        var title1 = false
        var title2 = false
        var title3 = false
        var tip1 = false
        var tip2 = false
        var tip3 = false
        var tip4 = false
        var phone = false
        var orgName = false
    }

    companion object {
        fun newIntent(context: Context, posterItemModel: PosterItemModel): Intent {
            val intent = Intent(context, EditPosterActivity::class.java)
            intent.putExtra("PARAM_POSTER_ITEM", posterItemModel)
            return intent
        }
    }
}
