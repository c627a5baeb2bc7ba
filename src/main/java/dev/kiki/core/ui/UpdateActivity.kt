/*
 * Hosts the update bottom sheet inside R.id.container and closes itself when the sheet reports an
 * action. On a fresh start onCreate adds a new UpdateFragment under the "UpdateBottomSheet" tag.
 * After recreation it finds the existing fragment by that same tag and attaches the same finish
 * callback, so both paths must use one tag.
 */
package dev.kiki.core.ui

import app.adapter.UpdateFragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import dev.kiki.core.R

class UpdateActivity : AppCompatActivity() {

    companion object {
        fun createIntent(context: Context) = Intent(context, UpdateActivity::class.java)
    }

    private fun showUpdateSheet() {
        val sheet = UpdateFragment()
        attachDismissListener(sheet)
        supportFragmentManager.beginTransaction()
            .add(R.id.container, sheet, "UpdateBottomSheet")
            .commit()
    }

    private fun restoreUpdateSheet() {
        (supportFragmentManager.findFragmentByTag("UpdateBottomSheet") as? UpdateFragment)
            ?.let(::attachDismissListener)
    }

    private fun attachDismissListener(fragment: UpdateFragment) {
        fragment.setCommunicator(object : UpdateFragment.Communicator { override fun onAction() {
            finish()
            // Zero enter and exit animations make the activity close without a transition.
            overridePendingTransition(0, 0)
        } })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.kiki_activity_update)

        if (savedInstanceState == null) {
            showUpdateSheet()
        } else {
            restoreUpdateSheet()
        }
    }
}
