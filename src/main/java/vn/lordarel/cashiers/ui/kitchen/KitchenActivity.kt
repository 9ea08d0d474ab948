/*
 * Runs the kitchen screen on top of the shared main activity. It injects the kitchen presenter,
 * attaches it and the base presenter to this view, and shows the kitchen detail fragment inside
 * layoutFragmentOverAll. Both presenters depend on inject running first, and onDestroy detaches
 * them before unregistering the bus. The navigation drawer's header shows the retailer logo, user
 * name, retailer name and branch. Drawer picks open other activities, show the version screen with
 * the side channel panel hidden, or return to the kitchen detail with the panel restored through
 * updateUIPercentGuideLine.
 */
package vn.lordarel.cashiers.ui.kitchen

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.navigation.NavigationView

import de.hdodenhof.circleimageview.CircleImageView

import javax.inject.Inject

import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.ui.custom.customkeyboard.components.keyboard.CustomKeyboardView
import vn.lordarel.cashiers.ui.kitchen.fragment.KitchenDetailFragment
import vn.lordarel.cashiers.ui.main.MainActivity
import vn.lordarel.cashiers.ui.pricebookV2.adapter.PriceBookAdapter
import vn.lordarel.cashiers.ui.shop.fragment.PageShopFragment
import vn.lordarel.cashiers.util.extension.generateBitmap
import vn.lordarel.cashiers.util.extension.loadImage

class KitchenActivity : MainActivity(), KitchenContract.View {
    /**
     * Switches to MainActivity through goToActivity, passing an empty extras bundle and true as
     * the flag.
     */
    override fun changeFieldId() {
        val intent = Intent(this, MainActivity::class.java)
        val extras = Bundle()
        intent.putExtras(extras)
        goToActivity(this, intent, true)
    }

    companion object {
        const val BUNDLE_ROOM_OBJECT = "bundle_room_object"
    }

    /**
     * Filled by activityComponent.inject in createLayout, so nothing may touch it before that
     * call.
     */
    @Inject
    lateinit var presenterKitchen: KitchenPresenter

    @Inject
    lateinit var priceListAdapter: PriceBookAdapter
    /**
     * Assigned in setupHeaderView; updateBranch reads it, so calling updateBranch earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mHeaderView: View
    /**
     * Assigned in displayNavigation. onPostCreate and onConfigurationChanged check isInitialized
     * because they can run before it exists.
     */
    private lateinit var mDrawerToggle: ActionBarDrawerToggle

    lateinit var textCount: TextView

    /**
     * Set in createVariableView from the drawer menu; updateCloudOffline rewrites its title.
     */
    private lateinit var mCloudView: MenuItem
    /**
     * The drawer entry treated as currently shown. It starts as the kitchen entry in
     * setupHeaderView and is replaced only by the else branch of selectDrawerItem. It is used to
     * skip reselection and to replay the selection after a branch change.
     */
    override lateinit var mCurrentMenuItem: MenuItem

    override fun createLayout() {
        // Injection must come first, because the next two lines use injected objects.
        activityComponent.inject(this)
        getPresenter().attachView(this@KitchenActivity)
        presenterKitchen.attachView(this@KitchenActivity)
        setContentView(R.layout.activity_kichen)
    }

    override fun createVariableStart(savedInstanceState: Bundle?) {
        // Only on first creation; after a restore, the fragment manager re-creates the fragment
        // already shown, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            goKitchenDetailFragment()
        }
    }

    override fun createVariableView() {
        displayNavigation()

        val navigationView = findViewById<View>(R.id.navigationView) as NavigationView
        val menu = navigationView.menu
        mCloudView = menu.findItem(R.id.nav_cloud_fragment)
        presenter.getCurrentBranch()
        mVersion = menu.findItem(R.id.nav_version_fragment)
        setVersionItem()
    }

    override fun updateCloudOffline(count: Int) {
        val str = resources.getString(R.string.don_hang_offline)
        // The count fills the placeholder in the string resource; for example, count 3 puts 3 into
        // the title.
        mCloudView.setTitle(String.format(str, count))
    }

    override fun createVariableNormal() {
        /**
         * Bus
         */
        if (!bus.isRegistered(this)) {
            bus.register(this)
        }
        presenterKitchen.currentActivity = this
        // The base presenter's ping and the QR payment check run only inside the kitchen
        // presenter's session callback.
        presenterKitchen.pingSession(this) {
            getPresenter().ping(this)
            getPresenter().checkQRCodePayment()
        }
        checkAndGoAppStore()
    }

    override fun onResume() {
        super.onResume()
        // If the shop page fragment is present, the cashier layout with the channel panel is
        // restored on resume.
        val f = supportFragmentManager.findFragmentByTag(PageShopFragment::class.java.canonicalName)
        if (f != null) {
            updateUIPercentGuideLine(true)
        }
    }

    override fun onPause() {
        super.onPause()
        presenterKitchen.isOffLoadSession = true
    }

    override fun onDestroy() {
        presenterKitchen.detachView()
        getPresenter().detachView()
        bus.unregister(this)
        super.onDestroy()
    }


    override fun displayNavigation() {
        val toolbarView = findViewById<Toolbar>(R.id.toolbarView)
        setSupportActionBar(toolbarView)

        val strTitle = getString(R.string.man_hinh_bar_bep)
        setTitleActionBar(strTitle)

        val navigationView = findViewById<View>(R.id.navigationView) as NavigationView

        setupDrawerContent(navigationView)
        setupHeaderView()
        mDrawerToggle = setupDrawerToggle()

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayoutView)
        // Adding the toggle as a listener lets the toolbar icon follow the drawer as it opens and
        // closes.
        drawerLayout.addDrawerListener(mDrawerToggle)
    }


    override fun goKitchenDetailFragment() {
        val bundle = Bundle()
        // The fragment is identified by its class's canonical name; a named class always has one,
        // so the non-null assertion holds.
        val f = KitchenDetailFragment::class.java.canonicalName!!
        displayFragment(R.id.layoutFragmentOverAll, f, bundle)
    }

    override fun setImageSession(url: String) {
    }

    override fun setupDrawerContent(navigationView: NavigationView) {
        navigationView.setNavigationItemSelectedListener { menuItem ->
            selectDrawerItem(menuItem)
            // Returning true marks the tapped item as handled and selected.
            true
        }
    }

    /**
     * Handles a drawer tap. isRootLoad forces the action to rerun even when the item is already
     * current; reloadDataWhenChangeBranch relies on this.
     */
    private fun selectDrawerItem(menuItem: MenuItem, isRootLoad: Boolean = false) {
        if (isUseSubSettingFragment()) {
            handlerStateSubSettingFragment(false)
        }
        // Tapping the current item again only closes the drawer. The isInitialized check avoids an
        // exception before any item is set.
        if (this::mCurrentMenuItem.isInitialized && mCurrentMenuItem == menuItem && !isRootLoad) {
            val drawer = findViewById<DrawerLayout>(R.id.drawerLayoutView)
            drawer.closeDrawers()
            return
        }
        when (menuItem.itemId) {
            R.id.nav_employee_fragment -> {
                goToEmployeeActivity()
                // Made non-checkable so an entry that opens another activity does not stay
                // highlighted.
                menuItem.isCheckable = false
            }
            R.id.nav_qr_code->{
                goToQRCodeActivity()
                menuItem.isCheckable = false
            }
            R.id.nav_sync_data -> reloadSyncData()
            R.id.nav_version_fragment -> {
                // Passing false hides the channel panel and moves the guideline to 0 before the
                // version screen is shown.
                updateUIPercentGuideLine(false)
                setChooseMenuItem(menuItem)
                displayVersionFragment()
                val title = menuItem.title
                setTitleActionBar(title)
            }

            R.id.nav_support_function -> {
                goToCallActivity()
                menuItem.isCheckable = false
            }
            else -> {
                // Every other entry, including the kitchen entry, restores the cashier layout,
                // becomes the current item and reloads the kitchen detail.
                updateUIPercentGuideLine(true)
                mCurrentMenuItem = menuItem
                goKitchenDetailFragment()
                menuItem.isCheckable = true
            }
        }

        val drawer = findViewById<DrawerLayout>(R.id.drawerLayoutView)
        drawer.closeDrawers()
    }

    override fun setupHeaderView() {
        val navigationView = findViewById<View>(R.id.navigationView) as NavigationView
        // Runs from displayNavigation, so the kitchen entry is the starting selection.
        mCurrentMenuItem = navigationView.menu.findItem(R.id.nav_kitchen_fragment)
        mHeaderView = findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)

        val logo = preferencesHelper.getSessionSetting().getCurrentRetailer().getLogo()
        // A null or empty logo falls back to the default user icon.
        if (logo == null || logo.isEmpty()) {
            mHeaderView.findViewById<CircleImageView>(R.id.imageProfile).setImageResource(R.drawable.ic_user)
        } else {
            // First tries to build a bitmap from the logo string. If that yields null, the string
            // goes to loadImage with ic_user as the fallback.
            val bitmap = logo.generateBitmap()
            if (bitmap != null) {
                mHeaderView.findViewById<CircleImageView>(R.id.imageProfile).setImageBitmap(bitmap)
            } else {
                val imageProfile = mHeaderView.findViewById<CircleImageView>(R.id.imageProfile)
                imageProfile.loadImage(logo, R.drawable.ic_user)
            }
        }

        val tvCompanyName = mHeaderView.findViewById<TextView>(R.id.tvCompanyName)
        tvCompanyName.text = dataManager.currentUserName

        val tvCompanyAddress = mHeaderView.findViewById<TextView>(R.id.tvCompanyAddress)
        tvCompanyAddress.text = dataManager.currentRetailerName

        mHeaderView.findViewById<TextView>(R.id.tvBranch).setOnClickListener {
            loadMoreBranch()
        }
        mHeaderView.findViewById<Button>(R.id.btnSignOut).setOnClickListener {
            signOut()
        }
        mHeaderView.findViewById<ImageView>(R.id.imvStatus).setVisibility(View.GONE)
    }

    override fun showImageMoreBranch(isShow: Boolean) {
    }

    override fun setupDrawerToggle(): ActionBarDrawerToggle {
        return ActionBarDrawerToggle(this, findViewById<View>(R.id.drawerLayoutView) as DrawerLayout,
                findViewById<View>(R.id.toolbarView) as Toolbar, R.string.drawer_open,
                R.string.drawer_close)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Syncing after restore makes the toolbar icon match the drawer's open or closed state.
        if (this::mDrawerToggle.isInitialized)
            mDrawerToggle.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (this::mDrawerToggle.isInitialized)
            mDrawerToggle.onConfigurationChanged(newConfig)
    }

    public override fun showMessagePrintCookDoned() {
        showToast(R.string.thong_bao_doi_mon, false, 3)
    }

    public override fun showMessagePrintCookDone() {
        showToast(R.string.bao_che_bien_thanh_cong, false, 2)
    }

    override fun showQuickNote(product: Product, doSomething: (Product) -> Unit) {
        // Returns early on a finishing activity, and any open dialog is dismissed first so only
        // one shows at a time.
        if (isFinishing) return
        dismissDialog()
        // Splits the comma-separated quick notes and drops empty pieces; for example, "a,,b,"
        // gives [a, b]. With no notes, no dialog appears.
        val notes = product.orderQuickNotes.split(",").filter { it.isNotEmpty() }
        if (notes.isEmpty()) return
        val strTitle = getString(R.string.ghi_chu)
        val strChoice = getString(R.string.chon)
        val deleteAll = getString(R.string.xoa_tat_ca)
        showDialogMultiChoice(
            strTitle,
            notes, emptyList(),
            true,
            strChoice,
            { _: Any, s: String ->
                product.description = product.description + s.replace("\n", "")
                // The chosen text is appended to the description with no separator and with
                // newlines removed; for example, "x" plus "a\nb" gives "xab".
                doSomething(product)
                dismissDialog()
            }, null, null, deleteAll
        )
    }

    override fun showChooseUnit(position: Int, product: Product, doSomething: (Product) -> Unit) {
        if (isFinishing) return
        dismissDialog()
        // Keeps only the non-empty unit names. One name or none goes to showExpandedDialog instead
        // of a unit picker.
        val itemList = listOf(product.unit, product.largeUnit).filter { !it.isNullOrEmpty() }
        if (itemList.size <= 1) {
            showExpandedDialog(position, product, doSomething)
        } else {
            // With two entries, index 1 is always the large unit, so the preselection follows
            // isLargeUnit.
            val selectedItem = if (product.isLargeUnit) 1 else 0
            val strTitle = getString(R.string.DVT)
            val strChoice = getString(R.string.chon)
            showDialogSingleChoice(
                strTitle,
                itemList,
                selectedItem,
                true,
                strChoice,
                { _: Any, s: String ->
                    when (s) {
                        // The small unit is matched first, so if both names are equal, picking
                        // either one clears isLargeUnit.
                        product.unit -> {
                            product.isLargeUnit = false
                        }
                        product.largeUnit -> {
                            product.isLargeUnit = true
                        }
                    }
                    // The price is recalculated after the unit flag changes and before the
                    // callback receives the product.
                    product.updatePriceWhenChangeSize()
                    doSomething(product)
                    dismissDialog()
                })
        }
    }

    override fun showExpandedDialog(position: Int, product: Product, doSomething: (Product) -> Unit) {
    }

    override fun showIPAddress() {

    }

    /**
     * isCashier true shows the channel panel, puts the guideline at 0.6, ends include11 at the
     * guideline and puts the fragment root below lineColor. False hides the panel, sets the
     * guideline to 0, stretches include11 to the parent end and puts the fragment root below
     * include11.
     */
    override fun updateUIPercentGuideLine(isCashier: Boolean) {
        try {
            val layoutChannel = findViewById<LinearLayout>(R.id.layoutChannel)
            // A safe call is used because this layout may not contain layoutChannel.
            layoutChannel?.visibility = if (!isCashier) View.GONE else View.VISIBLE
            handlerMultiUIwh960({
                val guideLine = findViewById<Guideline>(R.id.guideline7)
                val layoutParamsGuideLine = guideLine.layoutParams as ConstraintLayout.LayoutParams
                layoutParamsGuideLine.guidePercent = if (!isCashier) 0f else 0.6f

                showToolbarSearch(isCashier)

                if (isCashier) {
                    val c = ConstraintSet()
                    // The set is cloned from the live parent, so only the two connections below
                    // change and all other constraints stay as they are.
                    c.clone(findViewById<View>(R.id.layoutParent) as ConstraintLayout)
                    c.connect(R.id.include11, ConstraintSet.END, R.id.guideline7, ConstraintSet.END, 0)
                    c.connect(R.id.flFragmentRootView, ConstraintSet.TOP, R.id.lineColor, ConstraintSet.BOTTOM, 0)
                    c.applyTo(findViewById<View>(R.id.layoutParent) as ConstraintLayout)
                } else {
                    val c = ConstraintSet()
                    c.clone(findViewById<View>(R.id.layoutParent) as ConstraintLayout)
                    c.connect(R.id.include11, ConstraintSet.END, R.id.layoutParent, ConstraintSet.END, 0)
                    c.connect(R.id.flFragmentRootView, ConstraintSet.TOP, R.id.include11, ConstraintSet.BOTTOM, 0)
                    c.applyTo(findViewById<View>(R.id.layoutParent) as ConstraintLayout)
                }
                // Assigning the params back requests a new layout so the changed guidePercent
                // takes effect.
                guideLine.layoutParams = layoutParamsGuideLine
            }, {})
        } catch (ex: Exception) {
        }
    }

    override fun updateBranch(branchName: String) {
        // An empty branch name leaves the current label unchanged.
        if (branchName.isNotEmpty()) {
            val branchFormat = resources.getString(R.string.ff1s)
            mHeaderView.findViewById<TextView>(R.id.tvBranch).text = String.format(branchFormat, branchName)
        }
    }

    override fun reloadDataWhenChangeBranch() {
        if (this::mCurrentMenuItem.isInitialized) {
            // Replays the current drawer selection with isRootLoad set, so the same-item shortcut
            // is bypassed and the screen reloads for the new branch.
            selectDrawerItem(mCurrentMenuItem, true)
        }
        getPresenter().loadOfflineData()
    }

    override fun displayProgressDialog(isShow: Boolean) {
        if (isShow) {
            showDialogProgressCircle(R.string.thiet_lap_du_lieu, R.string.vui_long_doi_ffEl)
        } else {
            dismissDialog()
        }
    }

    override fun reloadSyncData() {
        // Nothing happens until the service is initialized. After the sync finishes, the kitchen
        // detail is shown again.
        if (!checkServiceInit()) return
        presenterKitchen.syncData(cashiersService) {
            goKitchenDetailFragment()
        }
    }

    override fun actionStartCashierServiceDone() {
        // Syncs only when no first page of products is stored, so a restart with cached data skips
        // it.
        if (dataManager.getFirstPageProduct().isEmpty()) {
            reloadSyncData()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing window focus collapses the custom keyboard, if the layout has one.
        if (!hasFocus) {
            val customKeyboardView =  findViewById<CustomKeyboardView>(R.id.customKeyboardView)
            customKeyboardView?.forceCollapse()
        }
    }
}
