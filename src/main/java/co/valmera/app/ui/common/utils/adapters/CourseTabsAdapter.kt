package co.valmera.app.ui.common.utils.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * The pages of a ViewPager with tabs: each fragment with its title.
 */
@Suppress("DEPRECATION")
class CourseTabsAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private val fragments = ArrayList<Fragment>()
    private val titles = ArrayList<String?>()

    fun addFragment(fragment: Fragment?, title: String?) {
        fragment ?: return
        fragments.add(fragment)
        titles.add(title)
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence? = titles[position]

    /** The position of the page titled [title], or -1. */
    fun getTabPosition(title: String?): Int = titles.indexOf(title)

    companion object {
        /** The fragment that a FragmentPagerAdapter already put at [position] of the pager [viewId], if any. */
        fun findFragment(fm: FragmentManager, viewId: Int, position: Int): Fragment? =
            fm.findFragmentByTag("android:switcher:$viewId:$position")
    }
}
