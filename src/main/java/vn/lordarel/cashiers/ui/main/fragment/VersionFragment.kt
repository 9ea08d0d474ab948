/*
 * Fills a fixed layout with the app name and, on the next line, the installed versionName
 * formatted through the phien_ban string. The other BaseFragment hooks are left empty.
 */
package vn.lordarel.cashiers.ui.main.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import vn.lordarel.cashiers.R
import vn.lordarel.cashierspos365.ui.basic.fragment.BaseFragment

/**
 * Shows the app's name and installed version.
 */
class VersionFragment : BaseFragment() {
    override fun createVariableStart(bundle: Bundle) {
    }

    override fun setLayout(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_version, container, false)

    override fun createVariableView(view: View, savedInstanceState: Bundle?) {
        val context = requireContext()
        // Read from the package manager each time the view is created. Flags 0 asks only for the
        // basic package info.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        view.findViewById<TextView>(R.id.tvVersion).text =
            getString(R.string.app_name) + "\n" + getString(R.string.phien_ban, version)
    }

    override fun createVariableNormal(savedInstanceState: Bundle?) {
    }

    override fun createVariableReload(bundle: Bundle) {
    }
}
