/*
 * Wires the sign-in form to LoginPresenter. The button sends the three fields as typed, and the
 * presenter trims and checks them. It then answers through displayProgressDialog, a toast or
 * openMain. The host field starts with the stored host name.
 */
package vn.lordarel.cashiers.ui.login

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import javax.inject.Inject
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.BusEvent
import vn.lordarel.cashiers.ui.main.MainActivity
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

/**
 * The sign-in screen (server address, user name, password); the app's start, which goes on to
 * MainActivity at once when a session is stored.
 */
class LoginActivity : BaseActivity(), LoginContract.View {
    @Inject
    lateinit var presenter: LoginPresenter

    override fun createLayout() {
        activityComponent.inject(this)
        // Attached before the layout, so the view exists for every presenter call that follows.
        presenter.attachView(this)
        setContentView(R.layout.activity_login)
    }

    override fun createVariableStart(savedInstanceState: Bundle?) {
    }

    override fun createVariableView() {
        val edtHostName = findViewById<EditText>(R.id.edtHostName)!!
        edtHostName.setText(preferencesHelper.hostName)
        findViewById<Button>(R.id.btnLogin)!!.setOnClickListener {
            presenter.login(
                edtHostName.text.toString(),
                findViewById<EditText>(R.id.edtUserName)!!.text.toString(),
                findViewById<EditText>(R.id.edtPassword)!!.text.toString()
            )
        }
    }

    override fun createVariableNormal() {
        // Runs after the form is built; a stored session skips the form and goes straight to
        // MainActivity.
        if (presenter.isSignedIn()) openMain()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    override fun onAuthenticationError(event: BusEvent.AuthenticationError) {
    }

    override fun displayProgressDialog(isShow: Boolean) {
        if (isShow) showDialogProgressCircle(R.string.dang_nhap, R.string.vui_long_doi_ffEl) else dismissDialog()
    }

    override fun openMain() {
        goToActivity(this, Intent(this, MainActivity::class.java), true)
    }
}
