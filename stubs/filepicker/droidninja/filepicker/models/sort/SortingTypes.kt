/* Stand-in for droidninja's file picker (see FilePickerBuilder): how picked files are ordered. */
package droidninja.filepicker.models.sort

enum class SortingTypes { NAME, NONE }
