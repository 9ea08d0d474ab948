/*
 * Ties the drawer, its header and the room list to MainPresenter, which syncs, changes branch,
 * uploads offline orders, checks the version and signs out, reporting back through
 * MainContract.View. Drawer and toolbar items either start another activity or swap a fragment
 * into layoutFragmentOverAll and check that item. CashiersService is bound in onCreate and unbound
 * in onDestroy. cashiersService is set only in onServiceConnected, and until then checkServiceInit
 * is false and sync requests are dropped. Each onResume hands the print WebView to the print
 * service and reloads the offline orders and the room list.
 */
package vn.lordarel.cashiers.ui.main

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import vn.lordarel.cashiers.CashierApplication
import timber.log.Timber
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.CashiersService
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.ui.call.CallActivity
import vn.lordarel.cashiers.ui.edit.temp.TempActivity
import vn.lordarel.cashiers.ui.cashiersetting.CashierSettingActivity
import vn.lordarel.cashiers.ui.edit.combomenu.ComboMenuActivity
import vn.lordarel.cashiers.ui.edit.extra.ExtraEditActivity
import vn.lordarel.cashiers.ui.employee.EmployeeActivity
import vn.lordarel.cashiers.ui.kitchen.KitchenActivity
import vn.lordarel.cashiers.ui.login.LoginActivity
import vn.lordarel.cashiers.ui.main.fragment.VersionFragment
import vn.lordarel.cashiers.ui.main.fragment.setting.SettingFragment
import vn.lordarel.cashiers.ui.orderstockv2.OrderStockActivity
import vn.lordarel.cashiers.ui.partner.PartnerActivity
import vn.lordarel.cashiers.ui.qrcode.QRCodeActivity
import vn.lordarel.cashiers.ui.voucherV2.VoucherSettingV2Activity
import vn.lordarel.cashiers.ui.setting.SettingActivity
import vn.lordarel.cashiers.ui.restaurantV2.RestaurantV2Activity
import vn.lordarel.cashiers.ui.grouptable.overall.GroupTableOverallFragment
import vn.lordarel.cashiers.ui.invoice.InvoiceActivity
import vn.lordarel.cashiers.util.extension.generateBitmap
import vn.lordarel.cashiers.util.extension.loadImage
import vn.lordarel.cashiers.util.extension.numberFormat
import vn.lordarel.cashierspos365.ui.basic.BaseActivity

/**
 * The screen the app opens after sign-in: a drawer that opens the app's screens, bound to
 * CashiersService, which keeps the device's data in step with the server.
 */
open class MainActivity : BaseActivity(), MainContract.View {
    @Inject
    lateinit var mainPresenter: MainPresenter

    @Inject
    lateinit var dataManager: DataManager

    /**
     * Set only when the service connects; reading it before that throws, which is why
     * checkServiceInit guards each use.
     */
    lateinit var cashiersService: CashiersService

    /**
     * Set by setChooseMenuItem when a fragment item is picked.
     */
    open lateinit var mCurrentMenuItem: MenuItem
    var mVersion: MenuItem? = null
    private var mCloudView: MenuItem? = null
    private var mDrawerToggle: ActionBarDrawerToggle? = null

    /**
     * Kept in a field so unbindService in onDestroy gets the same connection that was bound.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            cashiersService = (binder as CashiersService.LocalBinder).service
            // Runs on every connection, so a reconnect also checks for an empty product store.
            actionStartCashierServiceDone()
        }

        override fun onServiceDisconnected(name: ComponentName) {
        }
    }

    fun getPresenter(): MainPresenter = mainPresenter

    /**
     * Both this property and getPresenter return mainPresenter. The JvmName keeps the property's
     * getter from clashing with the getPresenter function on the JVM.
     */
    @get:JvmName("presenterProperty")
    val presenter: MainPresenter
        get() = mainPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // BIND_AUTO_CREATE starts the service if it is not running; the binding lasts until
        // onDestroy unbinds it.
        bindService(Intent(this, CashiersService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        getPresenter().detachView()
        unbindService(serviceConnection)
        super.onDestroy()
    }

    override fun createLayout() {
        activityComponent.inject(this)
        getPresenter().attachView(this)
        // The presenter is attached before the layout, so callbacks from the view setup that
        // follows have a view.
        setContentView(R.layout.activity_main)
    }

    override fun createVariableStart(savedInstanceState: Bundle?) {
        // The drawer opens by itself only on a fresh start, not when the screen is recreated from
        // saved state.
        if (savedInstanceState == null) {
            findViewById<DrawerLayout>(R.id.drawerLayoutView)!!.openDrawer(GravityCompat.START)
        }
    }

    override fun createVariableView() {
        // The drawer is built first, since the menu items looked up below come from its
        // NavigationView.
        displayNavigation()
        val menu = findViewById<NavigationView>(R.id.navigationView)!!.menu
        mCloudView = menu.findItem(R.id.nav_cloud_fragment)
        mVersion = menu.findItem(R.id.nav_version_fragment)
        // Needs mVersion, found just above.
        setVersionItem()
        // Asks the presenter for the current branch to show in the header.
        getPresenter().getCurrentBranch()
    }

    override fun createVariableNormal() {
        checkAndGoAppStore()
    }

    open fun displayNavigation() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarView))
        setTitleActionBar(getString(R.string.app_name))
        setupDrawerContent(findViewById<NavigationView>(R.id.navigationView)!!)
        setupHeaderView()
        // Kept so onPostCreate can sync the toggle icon with the drawer's state.
        mDrawerToggle = setupDrawerToggle().also {
            findViewById<DrawerLayout>(R.id.drawerLayoutView)!!.addDrawerListener(it)
        }
    }

    open fun setupDrawerContent(navigationView: NavigationView) {
        navigationView.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.nav_kitchen_fragment -> changeFieldId()
                // Sends the orders kept offline; updateCloudOffline puts their count in this
                // item's title.
                R.id.nav_cloud_fragment -> getPresenter().sendOfflineData()
                R.id.nav_sync_data -> reloadSyncData()
                R.id.nav_version_fragment -> {
                    // Fragment items are marked checked and replace the content area; other items
                    // start an activity or run an action.
                    setChooseMenuItem(menuItem)
                    displayVersionFragment()
                    setTitleActionBar(menuItem.title)
                }
                R.id.nav_employee_fragment -> goToEmployeeActivity()
                R.id.nav_qr_code -> goToQRCodeActivity()
                R.id.nav_support_function -> goToCallActivity()
                R.id.nav_temp_setting -> startActivity(Intent(this, TempActivity::class.java))
                R.id.nav_voucher_setting -> startActivity(Intent(this, VoucherSettingV2Activity::class.java))
                R.id.nav_setting_fragment -> {
                    setChooseMenuItem(menuItem)
                    // isUseSubSettingFragment and handlerStateSubSettingFragment look up
                    // SettingFragment by this same class name.
                    displayFragment(R.id.layoutFragmentOverAll, SettingFragment::class.java.canonicalName!!, Bundle())
                    setTitleActionBar(menuItem.title)
                }
                R.id.nav_cashier_setting -> startActivity(Intent(this, CashierSettingActivity::class.java))
                R.id.nav_vat_setting -> startActivity(Intent(this, SettingActivity::class.java))
                R.id.nav_order_stock -> startActivity(Intent(this, OrderStockActivity::class.java))
                R.id.nav_extra_edit -> startActivity(Intent(this, ExtraEditActivity::class.java))
                R.id.nav_combo_menu -> startActivity(Intent(this, ComboMenuActivity::class.java))
                R.id.nav_group_table -> {
                    setChooseMenuItem(menuItem)
                    displayFragment(R.id.layoutFragmentOverAll, GroupTableOverallFragment::class.java.canonicalName!!, Bundle())
                    setTitleActionBar(menuItem.title)
                }
                R.id.nav_partner -> startActivity(Intent(this, PartnerActivity::class.java))
                R.id.nav_invoice -> startActivity(Intent(this, InvoiceActivity::class.java))
            }
            // Every item closes the drawer, and returning true lets NavigationView show the item
            // as selected.
            findViewById<DrawerLayout>(R.id.drawerLayoutView)!!.closeDrawers()
            true
        }
    }

    /**
     * All header views below are found in the drawer's first header.
     */
    private fun headerView(): View = findViewById<NavigationView>(R.id.navigationView)!!.getHeaderView(0)

    open fun setupHeaderView() {
        val header = headerView()
        setImageSession(preferencesHelper.sessionSetting.currentRetailer.logo)
        header.findViewById<TextView>(R.id.tvCompanyName).text = dataManager.currentUserName
        header.findViewById<TextView>(R.id.tvCompanyAddress).text = dataManager.currentRetailerName
        // A tap on the branch opens the branch chooser, which does nothing when there is only one
        // branch.
        header.findViewById<TextView>(R.id.tvBranch).setOnClickListener { loadMoreBranch() }
        header.findViewById<Button>(R.id.btnSignOut).setOnClickListener { signOut() }
    }

    open fun setupDrawerToggle(): ActionBarDrawerToggle = ActionBarDrawerToggle(
        this, findViewById<DrawerLayout>(R.id.drawerLayoutView), findViewById<Toolbar>(R.id.toolbarView),
        R.string.drawer_open, R.string.drawer_close
    )

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Syncing after the state is restored makes the toggle icon match an already open or
        // closed drawer.
        mDrawerToggle?.syncState()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar menu repeats two drawer actions: switching screen and sending offline
            // orders.
            R.id.action_change_field -> changeFieldId()
            R.id.action_cloud -> getPresenter().sendOfflineData()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Switches between the cashier's screen and the kitchen's.
     */
    open fun changeFieldId() {
        goToActivity(this, Intent(this, KitchenActivity::class.java), true)
    }

    open fun setImageSession(url: String) {
        val imageProfile = headerView().findViewById<CircleImageView>(R.id.imageProfile)
        // An empty url shows the default user icon, and a url that generateBitmap turns into a
        // bitmap is shown as is. Any other url goes to loadImage with the default icon.
        val bitmap = url.generateBitmap()
        when {
            url.isEmpty() -> imageProfile.setImageResource(R.drawable.ic_user)
            bitmap != null -> imageProfile.setImageBitmap(bitmap)
            else -> imageProfile.loadImage(url, R.drawable.ic_user)
        }
    }

    override fun updateCloudOffline(count: Int) {
        // The count is formatted into the cloud item's title, so the title follows the number of
        // orders waiting.
        mCloudView?.title = String.format(getString(R.string.don_hang_offline), count)
    }

    override fun updateBranch(branchName: String) {
        // An empty branch name leaves the header text as it was.
        if (branchName.isNotEmpty()) {
            headerView().findViewById<TextView>(R.id.tvBranch).text = String.format(getString(R.string.ff1s), branchName)
        }
    }

    override fun showImageMoreBranch(isShow: Boolean) {
        headerView().findViewById<ImageView>(R.id.imvStatus).visibility = if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * Lets the user move to another of their branches.
     */
    fun loadMoreBranch() {
        val session = preferencesHelper.sessionSetting
        val branchs = session.branchs
        // With one branch or none there is nothing to switch to.
        if (branchs.size <= 1) return
        showDialogSingleChoice(
            getString(R.string.chi_nhanh), branchs.map { it.name }, branchs.indexOfFirst { it.id == session.currentBranchId },
            true, getString(R.string.chon)
        ) { index: Int, _: String ->
            dismissDialog()
            // Picking the branch already in use only closes the dialog.
            if (branchs[index].id != session.currentBranchId) {
                // The service is passed only once bound; before that the presenter gets null.
                getPresenter().changeBranch(branchs[index].id, if (checkServiceInit()) cashiersService else null)
            }
        }
    }

    override fun reloadDataWhenChangeBranch() {
        // A branch change reloads the offline order data.
        getPresenter().loadOfflineData()
    }

    /**
     * The service is bound: the device's data is filled when it has none yet.
     */
    open fun actionStartCashierServiceDone() {
        // An empty first product page is taken to mean no data yet, so a full sync runs; otherwise
        // the stored data is kept.
        if (dataManager.getFirstPageProduct().isEmpty()) {
            reloadSyncData()
        }
    }

    fun checkServiceInit(): Boolean = this::cashiersService.isInitialized

    open fun reloadSyncData() {
        // Before the service is bound a sync request is dropped, not queued;
        // actionStartCashierServiceDone syncs later if there is no data.
        if (!checkServiceInit()) return
        getPresenter().syncData(cashiersService)
    }

    override fun displayProgressDialog(isShow: Boolean) {
        if (isShow) {
            showDialogProgressCircle(R.string.thiet_lap_du_lieu, R.string.vui_long_doi_ffEl)
        } else {
            dismissDialog()
            // Closing the progress also reloads the rooms, so a finished sync shows the new list.
            showRooms()
        }
    }

    override fun showMessageCheckInternet() {
        showToast(R.string.kiem_tra_ket_noi, false, 4)
    }

    override fun showQRCodePayment(code: String, amount: Double) {
        showToast(getString(R.string.da_nhan_thanh_toan_qr, code, amount.numberFormat()), false, 2)
    }

    /**
     * A null versionName becomes an empty string.
     */
    private fun versionName(): String = packageManager.getPackageInfo(packageName, 0).versionName ?: ""

    fun setVersionItem() {
        mVersion?.title = getString(R.string.phien_ban, versionName())
    }

    fun displayVersionFragment() {
        displayFragment(R.id.layoutFragmentOverAll, VersionFragment::class.java.canonicalName!!, Bundle())
    }

    fun setChooseMenuItem(menuItem: MenuItem) {
        mCurrentMenuItem = menuItem
        menuItem.isChecked = true
    }

    fun checkAndGoAppStore() {
        // The presenter gets the installed version name; showNewVersion offers the store page.
        getPresenter().checkNewVersion(versionName())
    }

    override fun showNewVersion(version: String) {
        // Update opens the app's store page by its package name, and Later just closes the dialog.
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.co_phien_ban_moi, version))
            .setPositiveButton(R.string.cap_nhat) { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            }
            .setNegativeButton(R.string.de_sau, null)
            .show()
    }

    /**
     * Whether the settings (SettingFragment) are in the screen, shown or hidden.
     */
    fun isUseSubSettingFragment(): Boolean = supportFragmentManager.findFragmentByTag(SettingFragment::class.java.canonicalName) != null

    fun handlerStateSubSettingFragment(isShow: Boolean) {
        // Nothing happens when SettingFragment is not in the screen.
        val fragment = supportFragmentManager.findFragmentByTag(SettingFragment::class.java.canonicalName) ?: return
        // Hidden, not removed, so its state is kept while another view covers it.
        supportFragmentManager.beginTransaction().apply { if (isShow) show(fragment) else hide(fragment) }.commit()
    }

    fun showToolbarSearch(isShow: Boolean) {
        // The search view may not exist in this layout; then nothing happens.
        findViewById<View>(R.id.searchView)?.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    open fun showIPAddress() {
        showToast(preferencesHelper.hostName, false, 3)
    }

    fun goToEmployeeActivity() {
        startActivity(Intent(this, EmployeeActivity::class.java))
    }

    fun goToQRCodeActivity() {
        startActivity(Intent(this, QRCodeActivity::class.java))
    }

    fun goToCallActivity() {
        startActivity(Intent(this, CallActivity::class.java))
    }

    /**
     * This screen stays under the others: PrintService draws its jobs in its WebView, and takes
     * them off its queue from the moment it has one. Each time the screen is back it is set again,
     * which sends the jobs kept back meanwhile to the queue; the orders waiting are counted again.
     */
    override fun onResume() {
        super.onResume()
        // Only when the layout has the print WebView; the print service also gets layoutPrint.
        findViewById<WebView>(R.id.webPrint)?.let {
            CashierApplication.get(this).applicationComponent.printService().setWebview(it, findViewById(R.id.layoutPrint))
        }
        getPresenter().loadOfflineData()
        // Rooms are reloaded on every return, so the list reflects any change made while away.
        showRooms()
    }

    /**
     * The screen's content: the branch's rooms; a tap opens the order of that table.
     */
    fun showRooms() {
        // Skipped when the layout has no room list.
        val listRoomView = findViewById<ListView>(R.id.listRoomView) ?: return
        // Each emission replaces the adapter and the click handler together, so a tapped index
        // always matches rooms.
        mDisposables.add(dataManager.getRooms(0, "").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { Timber.e(it) }, onNext = { rooms ->
                listRoomView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rooms.map { it.name })
                listRoomView.setOnItemClickListener { _, _, index, _ -> startActivity(RestaurantV2Activity.intent(this, rooms[index])) }
            }))
    }

    /**
     * Initialised with the object, so showRooms, which runs later, can use it though it is
     * declared below.
     */
    private val mDisposables = CompositeDisposable()

    fun signOut() {
        // The sign-in screen opens from the block given to logout.
        getPresenter().logout {
            // NEW_TASK with CLEAR_TASK empties the back stack, so back from sign-in cannot return
            // to this screen.
            startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        }
    }
}
