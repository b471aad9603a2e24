/*
 * Stand-in for droidninja.filepicker's sort order (see FilePickerBuilder).
 */
package droidninja.filepicker.models.sort

enum class SortingTypes { NAME, NONE }
