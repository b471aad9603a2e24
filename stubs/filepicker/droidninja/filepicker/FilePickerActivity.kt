/*
 * Stand-in for droidninja's file picker (see FilePickerBuilder): lists the image files of the
 * device's Pictures, DCIM and Download folders (by name when asked) and returns the tapped ones,
 * up to the maximum count, as file Uris; Done returns the checked ones.
 */
package droidninja.filepicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.io.File

class FilePickerActivity : Activity() {

    private lateinit var files: List<File>

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.getIntExtra(EXTRA_THEME, 0).takeIf { it != 0 }?.let { setTheme(it) }
        super.onCreate(savedInstanceState)
        val maxCount = intent.getIntExtra(EXTRA_MAX_COUNT, 1)
        files = listOf(Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM, Environment.DIRECTORY_DOWNLOADS)
            .flatMap { Environment.getExternalStoragePublicDirectory(it).listFiles()?.toList() ?: emptyList() }
            .filter { it.isFile && it.extension.lowercase() in IMAGE_TYPES }
            .let { list -> if (intent.getStringExtra(EXTRA_SORT) == "NAME") list.sortedBy { it.name.lowercase() } else list }

        val list = ListView(this).apply { id = android.R.id.list }
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, files.map { it.name })
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        list.setOnItemClickListener { _, _, _, _ ->
            if (maxCount == 1) finishWith(picked(list)) else if (picked(list).size > maxCount) list.clearChoices()
        }
        val done = Button(this).apply { text = "Done"; setOnClickListener { finishWith(picked(list)) } }
        val empty = TextView(this).apply { text = if (files.isEmpty()) "No photos found" else "" }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(empty)
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(done)
        })
    }

    private fun picked(list: ListView): List<File> = files.filterIndexed { i, _ -> list.checkedItemPositions.get(i) }

    private fun finishWith(picked: List<File>) {
        if (picked.isEmpty()) {
            setResult(RESULT_CANCELED)
        } else {
            setResult(RESULT_OK, Intent().putParcelableArrayListExtra(FilePickerConst.KEY_SELECTED_MEDIA, ArrayList<Uri>(picked.map { Uri.fromFile(it) })))
        }
        finish()
    }

    companion object {
        const val EXTRA_MAX_COUNT = "max_count"
        const val EXTRA_THEME = "theme"
        const val EXTRA_SORT = "sort"
        private val IMAGE_TYPES = setOf("jpg", "jpeg", "png", "gif", "webp")
    }
}
