/*
 * Creates or edits a folder, sending the folder's name and chosen tags back to the screen that
 * opened it. onCreate copies intent extras into NewFolderViewModel. The toolbar title, the menu
 * label and the action taken on save all depend on folderType: 1–3 create and 4–6 update. The
 * first tap on the categories row loads the tag list and opens SelectTagsActivity; the picked list
 * comes back through activityLauncher. LiveData observers wait for each save call's status and
 * close the screen with a result when it succeeds.
 */
package co.valmera.app.ui.common.freeresources.studymaterial.newfolder

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.BaseActivity
import co.valmera.app.ui.common.freeresources.selecttags.SelectTagsActivity
import co.valmera.app.databinding.ActivityNewFolderBinding
import co.valmera.app.ui.base.Status
import co.valmera.app.ui.common.resources.material.folder.NewFolderViewModel
import co.valmera.app.utils.TextHelper
import co.valmera.app.utils.Util

class NewFolderActivity : BaseActivity() {

    /**
     * Assigned in onCreate. Using it before that throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: NewFolderViewModel
    lateinit var binding: ActivityNewFolderBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityNewFolderBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Injection runs before the view model is built, since the provider below is given
        // vmFactory.
        injectDependencies()
        viewModel = ViewModelProvider(this, vmFactory)[NewFolderViewModel::class.java]

        // PARAM_TYPE is required. Without it the screen shows an error and closes. The return
        // skips initViews and the observers.
        if (intent.hasExtra("PARAM_TYPE")) {
            viewModel.folderType = intent.getIntExtra("PARAM_TYPE", -1)
        } else {
            showErrorMessage(R.string.error_loading)
            finish()
            return
        }

        // All three extras must be present. If any one is missing, folderId, folderName and
        // selectedTags keep the view model's defaults.
        if (intent.hasExtra("PARAM_NAME") && intent.hasExtra("PARAM_TAGS") && intent.hasExtra("PARAM_ID")) {
            viewModel.folderId = intent.getIntExtra("PARAM_ID", -1)
            viewModel.folderName = intent.getStringExtra("PARAM_NAME")
            viewModel.selectedTags = intent.getParcelableArrayListExtra("PARAM_TAGS") ?: arrayListOf()
        }

        // Stays -1 when absent. finishWithVideoFolderResult uses that -1 to pick which event name
        // to log.
        viewModel.parentFolderId = intent.getIntExtra("PARAM_PARENT_FOLDER", -1)

        viewModel.batchResource = intent.getStringExtra("PARAM_BATCH_RESOURCE")
        viewModel.batchResourceId = intent.getIntExtra("PARAM_BATCH_RESOURCE_ID", -1)

        initViews()
        observeViewModel()
    }

    fun injectDependencies() {
        getActivityComponent().inject(this)
    }

    fun setupToolbar() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        setSupportActionBar(binding.toolbar)
        // Types 1–3 get the "new folder" title. Every other value, including 4–6, gets "edit
        // folder".
        when (viewModel.folderType) {
            1, 2, 3 -> {
                supportActionBar?.setTitle(getString(R.string.new_folder))
            }

            else -> {
                supportActionBar?.setTitle(getString(R.string.edit_folder))
            }
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun initViews() {
        setupToolbar()
        viewModel.folderName?.let { binding.etFolderName.setText(it) }

        // Tags passed in for editing are flagged selected before their names are joined into the
        // categories text.
        viewModel.selectedTags.forEach { nameId ->
            nameId.setIsSelected(true)
        }

        binding.tvCategories.text = TextHelper.getNamesText(viewModel.selectedTags)

        // On the first tap the tags are fetched. The tagsFetched observer then calls
        // updateSelectedTags, which opens the picker. Later taps reuse the list already held.
        binding.categoriesLayout.setOnClickListener {
            if (viewModel.tags.size > 0) {
                launchTagSelection()
            } else {
                viewModel.fetchTags()
            }
        }
    }

    /**
     * Registered as a property initializer, so registration happens while the activity is being
     * constructed. On RESULT_OK the returned PARAM_ITEMS list replaces viewModel.tags, or an empty
     * list if none came back. On cancel the previous list stays.
     */
    private val activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            viewModel.tags = result.data?.getParcelableArrayListExtra("PARAM_ITEMS") ?: arrayListOf()
            binding.tvCategories.text = viewModel.getTagsText()
        }
    }

    /**
     * The four save streams follow one pattern: a spinner while loading, then on success the
     * keyboard is hidden and the matching finish method closes the screen. On error a message is
     * shown and the screen stays open so the user can retry. The tag fetch stream leaves the
     * keyboard alone.
     */
    fun observeViewModel() {

        viewModel.batchFolderAdded().observe(this) {
            when (it.status) {
                Status.LOADING -> showLoading()
                Status.SUCCESS -> {
                    hideLoading()
                    hideKeyboard()
                    finishWithBatchResult()
                }

                Status.ERROR -> {
                    hideLoading()
                    hideKeyboard()
                    showError(it.error?.localizedMessage)
                }
            }
        }

        viewModel.videoFolderAdded().observe(this) {
            when (it.status) {
                Status.LOADING -> showLoading()
                Status.SUCCESS -> {
                    hideLoading()
                    hideKeyboard()
                    finishWithVideoFolderResult()
                }

                Status.ERROR -> {
                    hideLoading()
                    hideKeyboard()
                    showError(it.error?.localizedMessage)
                }
            }
        }

        viewModel.subfolderAdded().observe(this) {
            when (it.status) {
                Status.LOADING -> showLoading()
                Status.SUCCESS -> {
                    hideLoading()
                    hideKeyboard()
                    finishWithSubfolderResult()
                }

                Status.ERROR -> {
                    hideLoading()
                    hideKeyboard()
                    showError(it.error?.localizedMessage)
                }
            }
        }

        viewModel.folderTagsUpdated().observe(this) {
            when (it.status) {
                Status.LOADING -> showLoading()
                Status.SUCCESS -> {
                    hideLoading()
                    hideKeyboard()
                    finishWithFolderTags()
                }

                Status.ERROR -> {
                    hideLoading()
                    hideKeyboard()
                    showError(it.error?.localizedMessage)
                }
            }
        }

        viewModel.tagsFetched().observe(this) {
            when (it.status) {
                Status.LOADING -> showLoading()
                Status.SUCCESS -> {
                    hideLoading()
                    updateSelectedTags(it.data ?: arrayListOf())
                }

                Status.ERROR -> {
                    hideLoading()
                    showError(it.error?.localizedMessage)
                }
            }
        }
    }

    /**
     * Types 1–3 use the fetched list as it is. Other types pre-select every fetched tag whose id
     * matches one in selectedTags. For example, selectedTags ids {3, 7} against fetched ids {1, 3,
     * 5, 7} flags 3 and 7.
     */
    fun updateSelectedTags(tags: ArrayList<NameId>) {
        when (viewModel.folderType) {
            1, 2, 3 -> {
                viewModel.tags = tags
                launchTagSelection()
            }

            else -> {
                // Tags already attached to the folder start out selected
                tags.forEach { new ->
                    viewModel.selectedTags.forEach { old ->
                        if (old.getId() == new.getId()) {
                            new.setIsSelected(true)
                            // This label names the inner forEach, so it ends only the current
                            // inner lambda call and the inner loop goes on over the remaining old
                            // tags.
                            return@forEach
                        }
                    }
                }

                viewModel.tags = tags
                launchTagSelection()
            }
        }
    }

    /**
     * The picker gets the whole viewModel.tags list, including each item's selected flag, with its
     * add option switched on. Its answer arrives in activityLauncher.
     */
    fun launchTagSelection() {
        Intent(this, SelectTagsActivity::class.java)
            .putExtra("PARAM_SHOW_ADD_OPTION", true)
            .putParcelableArrayListExtra(
                "param_selectable_list",
                viewModel.tags
            ).also(activityLauncher::launch)
    }

    /**
     * Does nothing when no view has focus, because there is then no window token to hide the
     * keyboard from.
     */
    override fun hideKeyboard() {
        this.currentFocus?.let { v ->
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    /**
     * Edit types 4–6 label the single option "save". All other types label it "add". Returning
     * true lets the menu show.
     */
    override fun onCreateOptionsMenu(menu: Menu?):Boolean {
        menuInflater.inflate(R.menu.menu_single_option, menu)
        menu?.findItem(R.id.option_1)?.apply {
            if (viewModel.folderType == 4
                || viewModel.folderType == 5
                || viewModel.folderType == 6
            ) {
                setTitle(R.string.save)
            } else {
                setTitle(R.string.add)
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem):Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.option_1 -> {
                // Only a zero-length name is rejected. A name made only of spaces passes through.
                if (binding.etFolderName.text.isEmpty()) {
                    showToast(getString(R.string.enter_folder_name))
                    return true
                }
                // The name is stored before dispatch so the view-model call below reads the edited
                // text.
                viewModel.folderName = binding.etFolderName.text.toString()
                // A type outside 1–6 matches no branch, so nothing is sent, though the tap is
                // still consumed.
                when (viewModel.folderType) {
                    1 -> {
                        viewModel.createVideoFolder()
                    }

                    2 -> {
                        viewModel.createVideoSubFolder()
                    }

                    3 -> {
                        viewModel.createStudyMaterialFolder()
                    }

                    4 -> {
                        // The flag tells the update whether viewModel.tags holds anything, meaning
                        // the tag list was loaded or picked on this screen.
                        if (viewModel.tags.size > 0) {
                            viewModel.updateVideoFolder(true)
                        } else {
                            viewModel.updateVideoFolder(false)
                        }
                    }

                    5 -> {
                        if (viewModel.tags.size > 0) {
                            viewModel.updateVideoSubFolder(true)
                        } else {
                            viewModel.updateVideoSubFolder(false)
                        }
                    }

                    6 -> {
                        if (viewModel.tags.size > 0) {
                            viewModel.updateStudyMaterialFolder(true)
                        } else {
                            viewModel.updateStudyMaterialFolder(false)
                        }
                    }
                }
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * A parentFolderId of -1 (no parent extra) logs the top-level folder event. Any other value
     * logs the subfolder event. Each event goes to both Util.setEvent and Firebase.
     */
    fun finishWithVideoFolderResult() {
        if (viewModel.parentFolderId == -1) {
            Util.setEvent("Study material Video folder added")
            Util.setEventFirebase(this, "Study material Video folder added")
        } else {
            Util.setEvent("Video subfolder added")
            Util.setEventFirebase(this, "Video subfolder added")
        }
        setResult(RESULT_OK)
        finish()
    }

    fun finishWithSubfolderResult() {
        Util.setEvent("Batch videos subfolder added")
        Util.setEventFirebase(this, "Batch videos subfolder added")
        setResult(RESULT_OK)
        finish()
    }

    /**
     * Only the Firebase event is logged here. The result intent carries IS_BATCH_NEW_FOLDER = true
     * so the caller can tell this result apart.
     */
    fun finishWithBatchResult() {
        Util.setEventFirebase(this, "Batch videos subfolder added")
        val intent = Intent().apply {
            putExtra("IS_BATCH_NEW_FOLDER", true)
        }
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Only tags flagged selected are returned. For example, tags A (selected), B, C (selected)
     * give [A, C]. If the tags were never loaded, the list is empty.
     */
    fun finishWithFolderTags() {
        val tagList = ArrayList<NameId>()
        viewModel.tags.forEach {
            if (it.isSelected()) {
                tagList.add(it)
            }
        }
        Intent().apply {
            putExtra("PARAM_FOLDER_NAME", viewModel.folderName)
            putParcelableArrayListExtra("PARAM_FOLDER_TAGS", tagList)
        }.also {
            setResult(RESULT_OK, it)
            finish()
        }
    }

    companion object {

    }
}
