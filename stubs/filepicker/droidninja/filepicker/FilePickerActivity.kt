/*
 * Stand-in for droidninja.filepicker's picker screen (see FilePickerBuilder): lists the
 * pictures (or, for documents, the other files) of the shared Pictures, DCIM and Download
 * folders; tapping picks up to the maximum, Done returns them as Uris.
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
import android.widget.Toast
import java.io.File

class FilePickerActivity : Activity() {

    /**
     * Unlike the library's picker, this ignores the preselected files, theme and camera extras,
     * walks only the shared Pictures, DCIM and Download folders instead of querying MediaStore,
     * and treats any non-image file as a document.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isMedia = intent.getIntExtra(FilePickerConst.EXTRA_PICKER_TYPE, FilePickerConst.MEDIA_PICKER) == FilePickerConst.MEDIA_PICKER
        val max = intent.getIntExtra(FilePickerConst.EXTRA_FILE_COUNT, 1)
        val images = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")
        var files = listOf(Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM, Environment.DIRECTORY_DOWNLOADS)
            .flatMap { Environment.getExternalStoragePublicDirectory(it).walkTopDown().filter(File::isFile).toList() }
            .filter { (it.extension.lowercase() in images) == isMedia }
        if (intent.getStringExtra(FilePickerConst.EXTRA_SORT) == "NAME") files = files.sortedBy { it.name.lowercase() }

        val list = ListView(this).apply {
            choiceMode = ListView.CHOICE_MODE_MULTIPLE
            adapter = ArrayAdapter(this@FilePickerActivity, android.R.layout.simple_list_item_multiple_choice, files.map { it.name })
        }
        list.setOnItemClickListener { _, _, position, _ ->
            if (list.checkedItemCount > max) {
                list.setItemChecked(position, false)
                Toast.makeText(this, "You can pick up to $max", Toast.LENGTH_SHORT).show()
            }
        }
        val done = Button(this).apply {
            text = "Done"
            setOnClickListener {
                // Uri.fromFile gives file: Uris, where the library returns MediaStore content:
                // Uris.
                val picked = ArrayList(files.filterIndexed { i, _ -> list.isItemChecked(i) }.map { Uri.fromFile(it) })
                val key = if (isMedia) FilePickerConst.KEY_SELECTED_MEDIA else FilePickerConst.KEY_SELECTED_DOCS
                setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra(key, picked))
                finish()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(done)
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
    }
}
