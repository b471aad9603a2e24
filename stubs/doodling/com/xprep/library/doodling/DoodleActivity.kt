/*
 * Builds its screen in code, two buttons above one image per file; both buttons finish with
 * RESULT_OK and differ only in the more-images flag, while Back gives Android's default
 * RESULT_CANCELED.
 */
package com.xprep.library.doodling

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import co.valmera.app.R
import co.valmera.app.utils.ImageLoader
import com.xprep.library.doodling.models.SelectedFile

/**
 * Stand-in for the doodling library's editor, which cannot be had here: it
 * shows the pictures of FILE_PATHS_LIST and returns them unchanged as EDITED_IMAGE_PATHS, with
 * IS_MORE_IMAGES_REQUEST set when the user asks to add more.
 */
class DoodleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val files = intent.getParcelableArrayListExtra<SelectedFile>(FILE_PATHS_LIST) ?: arrayListOf()
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(Button(this).apply {
            text = getString(android.R.string.ok)
            setOnClickListener { finishWith(files, false) }
        })
        column.addView(Button(this).apply {
            text = getString(R.string.hw_add_more_images)
            setOnClickListener { finishWith(files, true) }
        })
        files.forEach { file ->
            column.addView(ImageView(this).apply {
                adjustViewBounds = true
                ImageLoader.loadImageFromPath(this, file.path)
            })
        }
        setContentView(ScrollView(this).apply { addView(column) })
    }

    private fun finishWith(files: ArrayList<SelectedFile>, moreImages: Boolean) {
        setResult(Activity.RESULT_OK, Intent()
            .putParcelableArrayListExtra(EDITED_IMAGE_PATHS, files)
            .putExtra(IS_MORE_IMAGES_REQUEST, moreImages))
        finish()
    }

    companion object {
        const val FILE_PATHS_LIST = "FILE_PATHS_LIST"
        const val EDITED_IMAGE_PATHS = "EDITED_IMAGE_PATHS"
        const val IS_MORE_IMAGES_REQUEST = "IS_MORE_IMAGES_REQUEST"
    }
}
