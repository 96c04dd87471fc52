package mx.pririzo.televisa.activities

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_main.*

import mx.pririzo.televisa.R
import mx.pririzo.televisa.fragments.FragmentHelper
import mx.pririzo.televisa.fragments.HomeFragment
import mx.pririzo.televisa.fragments.ProgramsFragment

/** Opens on home; the navigation switches between two kept screens unless the shown one loads. */
class MainActivity : AppCompatActivity() {

    private val homeFragment = HomeFragment()
    private val programsFragment = ProgramsFragment()
    private var shownFragment: FragmentHelper = homeFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        supportFragmentManager.beginTransaction().add(R.id.flMain, homeFragment).commit()
        bnvMain.setOnNavigationItemSelectedListener { item ->
            shownFragment.canSwitch && show(if (item.itemId == R.id.navigation_programs) programsFragment else homeFragment)
        }
    }

    /** Hides rather than removes, so that a screen shown again keeps what it loaded. */
    private fun show(fragment: FragmentHelper): Boolean {
        val transaction = supportFragmentManager.beginTransaction().hide(shownFragment)
        if (fragment.isAdded) transaction.show(fragment) else transaction.add(R.id.flMain, fragment)
        transaction.commit()
        shownFragment = fragment
        return true
    }
}
