/*
 * A settings screen where the user arranges the product-picking screen: where the category list
 * sits, how large product items are, and the order of products, which is changed by dragging.
 * createLayout injects the fields and attaches the presenter, createVariableView reads saved
 * preferences and builds both recyclers, and createVariableNormal asks the presenter for
 * positions, categories and the first product page. The presenter answers through
 * showCategoryList, showListMenu and updateUIAfterReset. Item size is written to preferences as
 * soon as a radio changes, while orientation and product order are stored only when Apply is
 * pressed.
 */
package vn.lordarel.cashiers.ui.cashiersetting

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_cashier_setting.*

import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.model.Categorie
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.ui.custom.progress.model.LoadMore
import vn.lordarel.cashiers.ui.custom.recycle.listener.StartSnapHelper
import vn.lordarel.cashiers.ui.custom.recycle.loadmore.OnEndlessScrolling
import vn.lordarel.cashiers.ui.main.adapter.GroupAdapter
import vn.lordarel.cashiers.ui.main.adapter.GroupAdapterV2
import vn.lordarel.cashiers.ui.search.adapter.ProductAdapter
import vn.lordarel.cashierspos365.ui.basic.BaseActivity
import vn.lordarel.cashierspos365.util.extension.getCountAndSpaceInGrid

/**
 * Implements OnEndlessScrolling so that recyclerMenu can ask for further product pages through
 * loadNextPage and resetEndless.
 */
class CashierSettingActivity : BaseActivity(), CashierSettingContract.View, OnEndlessScrolling {

    @Inject
    lateinit var adapterGroup: GroupAdapterV2

    @Inject
    lateinit var adapterGroupDefault: GroupAdapter

    @Inject
    lateinit var adapterMenu: ProductAdapter

    /**
     * Set on the first drag move; Apply calls presenter.saveListPosition only while this is true,
     * and otherwise just shows the success toast.
     */
    private var isChangeProductPosition = false

    /**
     * Becomes true after Apply or a successful reset, and false on any size radio change. The home
     * button reads it to decide whether the stored size must be rolled back.
     */
    private var isSaved = false

    private lateinit var mnuReset: MenuItem


    @Inject
    lateinit var presenter: CashierSettingPresenter
    /**
     * Item size found in preferences when the screen opened (1 small, 2 default, 3 large). It is
     * written back on home when nothing was saved, because radio changes persist at once.
     */
    private var sizeMenuItemClone = 0

    /**
     * Stays true while the last page came back full; loadNextPage requests nothing more once it is
     * false.
     */
    var isLoadMore = true

    private var isVertical = true

    /**
     * Kept in a field so that setRecyclerMenu can detach the helper from an earlier call before it
     * attaches a new one.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    /**
     * Loaded once on first use and shared by the category and product recyclers for their
     * fall-down entry animation.
     */
    private val layoutAnimation: LayoutAnimationController by lazy {
        AnimationUtils.loadLayoutAnimation(this, R.anim.zlayout_fall_down)
    }

    override fun createLayout() {
        // Injection must come first because attachView is called on the injected presenter; the
        // content view is set after that.
        activityComponent.inject(this)
        presenter.attachView(this)
        setContentView(R.layout.activity_cashier_setting)
    }

    override fun createVariableStart(savedInstanceState: Bundle?) {
    }

    override fun createVariableView() {
        isVertical = preferencesHelper.getCategoriesVertical()
        sizeMenuItemClone = preferencesHelper.getMenuItemSize()
        setToolBar()
        // The first lambda uses GroupAdapterV2 with a snap helper and an orientation button. The
        // second uses GroupAdapter in a reversed linear list. Pressing the button only re-lays the
        // screen, and isVertical is stored only by Apply.
        handlerMultiUIwh960({
            recycleCategoriesView.setAdapter(adapterGroup.setListener { })
            setRecyclerGroupHw960(isVertical)
            val snapHelper = StartSnapHelper()
            recycleCategoriesView.attachStartSnapHelper(snapHelper)
            // The label names the action the button will perform, so a vertical layout shows the
            // xoay_ngang text.
            val btnTitle = if (isVertical) getString(R.string.xoay_ngang) else getString(R.string.xoay_doc)
            btnChangePosition.text = btnTitle
            btnChangePosition.setOnClickListener {
                isVertical = !isVertical
                setRecyclerGroupHw960(isVertical)
                val btnTitleClick = if (isVertical) getString(R.string.xoay_ngang) else getString(R.string.xoay_doc)
                btnChangePosition.text = btnTitleClick
            }

        }, {
            setRecyclerGroupDefault()
        })

        recyclerMenu.setAdapter(adapterMenu.setListener(listener = { }))
        setRecyclerMenu()

        // Selects the radio for the stored size, and any value other than 1, 2 or 3 falls back to
        // default. This runs before the change listener is attached, so it writes nothing back.
        when (sizeMenuItemClone) {
            1 -> {
                rdnSmall.isChecked = true

            }
            2 -> {
                rdnDefault.isChecked = true

            }
            3 -> {
                rdnLarge.isChecked = true
            }
            else -> {
                rdnDefault.isChecked = true
            }
        }

        // Each choice stores its size code at once and rebuilds the product grid. It then clears
        // the list and reloads from offset 0, so items appear at the new width.
        rdGroupSizeMenu.setOnCheckedChangeListener { _, checkedId ->
            isSaved = false
            when (checkedId) {

                R.id.rdnSmall -> {
                    preferencesHelper.putMenuItemSize(1)
                    setRecyclerMenu()
                    reloadListMenu()
                }
                R.id.rdnDefault -> {
                    preferencesHelper.putMenuItemSize(2)
                    setRecyclerMenu()
                    reloadListMenu()
                }
                R.id.rdnLarge -> {
                    preferencesHelper.putMenuItemSize(3)
                    setRecyclerMenu()
                    reloadListMenu()
                }
            }
        }

        // Stores the orientation at once. The list order goes through the presenter only if a drag
        // happened, and the toast depends on the callback's result.
        btnApply.setOnClickListener {
            isSaved = true
            preferencesHelper.putCategoriesVertical(isVertical)
            if (!isChangeProductPosition) {
                showToast(R.string.cap_nhat_du_lieu_thanh_cong, false, 2)
            } else {
                presenter.saveListPosition { isSuccessful ->
                    if (isSuccessful) {
                        showToast(R.string.cap_nhat_du_lieu_thanh_cong, false, 2)
                    } else {
                        showToast(R.string.thong_bao_loi_xu_ly_du_lieu, false, 1)
                    }
                }
            }
        }
    }

    override fun createVariableNormal() {
        // Three independent requests: saved product positions, the category list, and the first
        // product page at offset 0.
        presenter.getListPosition()
        presenter.getCategory()
        presenter.getListMenu(0)
    }

    override fun setToolBar() {
        setSupportActionBar(toolbarView)
        displayIconHomeActionbar()
        val title = getString(R.string.cai_dat_man_hinh_chon_san_pham)
        setTitleActionBar(title)
    }


    /**
     * Category list for the second layout branch: a reversed linear list with no orientation
     * switching.
     */
    private fun setRecyclerGroupDefault() {
        recycleCategoriesView.setAdapter(adapterGroupDefault.setListener { })
        recycleCategoriesView.initLinearLayoutManager(isReverseLayout = true)
    }



    /**
     * Rewires the constraints of the category and product recyclers inside layoutParent for the
     * given orientation, then applies them. The old item decoration is removed first whenever a
     * layout manager already exists, so spacing does not pile up when the layout is switched.
     */
    private fun setRecyclerGroupHw960(isVertical: Boolean) {
        recycleCategoriesView.layoutAnimation = layoutAnimation
        val rootLayout = findViewById<ConstraintLayout>(R.id.layoutParent)
        val constraint = ConstraintSet()

        constraint.clone(rootLayout)
        if (recycleCategoriesView.layoutManager !=null ){
            recycleCategoriesView.removeItemDecor()
        }
        if (isVertical) {
            // Categories as a column on the left, products to the right of it
            constraint.connect(R.id.recycleCategoriesView, ConstraintSet.START, R.id.layoutParent, ConstraintSet.START, 0)
            constraint.connect(R.id.recycleCategoriesView, ConstraintSet.TOP, R.id.include11, ConstraintSet.BOTTOM, 0)
            constraint.connect(R.id.recycleCategoriesView, ConstraintSet.BOTTOM, R.id.layoutParent, ConstraintSet.BOTTOM, 0)
            constraint.clear (R.id.recycleCategoriesView,ConstraintSet.END)

            constraint.clear(R.id.recyclerMenu, ConstraintSet.START)
            constraint.clear(R.id.recyclerMenu,ConstraintSet.TOP)
            constraint.connect(R.id.recyclerMenu, ConstraintSet.START, R.id.recycleCategoriesView, ConstraintSet.END, 0)
            constraint.connect(R.id.recyclerMenu, ConstraintSet.TOP, R.id.include11, ConstraintSet.BOTTOM, 0)
            constraint.applyTo(rootLayout)

            // Posted so that it runs after applyTo has taken effect. A height of 0 makes the
            // column stretch between its TOP and BOTTOM constraints, while its width wraps its
            // items.
            rootLayout.post {
                recycleCategoriesView.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                recycleCategoriesView.layoutParams.height = 0
                recycleCategoriesView.requestLayout()
            }
            recycleCategoriesView.initLinearLayoutManager(RecyclerView.VERTICAL,isReverseLayout = false)
        } else {
            // Categories as a grid on top, products below it
            val itemWidth = resources.getDimensionPixelSize(getWidthItemProduct())
            // Only the row count is taken from the grid helper, computed from the product item
            // width with the 0.6f factor; the spacing value is ignored here.
            val (_, rowCount) = itemWidth.getCountAndSpaceInGrid(resources, 0.6f)


            constraint.connect(R.id.recycleCategoriesView, ConstraintSet.START, R.id.layoutParent, ConstraintSet.START, 0)
            constraint.connect(R.id.recycleCategoriesView, ConstraintSet.TOP, R.id.include11, ConstraintSet.BOTTOM, 0)
            constraint.connect(R.id.recycleCategoriesView, ConstraintSet.END, R.id.guideline22, ConstraintSet.START, 0)
            constraint.clear (R.id.recycleCategoriesView,ConstraintSet.BOTTOM)

            constraint.clear(R.id.recyclerMenu, ConstraintSet.START)
            constraint.clear(R.id.recyclerMenu,ConstraintSet.TOP)
            constraint.connect(R.id.recyclerMenu, ConstraintSet.START, R.id.layoutParent, ConstraintSet.START, 0)
            constraint.connect(R.id.recyclerMenu, ConstraintSet.TOP, R.id.recycleCategoriesView, ConstraintSet.BOTTOM, 0)

            constraint.applyTo(rootLayout)

            // Width 0 lets the row span from the parent start to guideline22, and its height wraps
            // its content.
            rootLayout.post {
                recycleCategoriesView.layoutParams.width = 0
                recycleCategoriesView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                recycleCategoriesView.requestLayout()
            }
            // A reversed grid using rowCount, a fixed spacing of 2 and the product item width.
            recycleCategoriesView.initGridLayoutManager(
                    rowCount,2,itemWidth,isReverseLayout = true,isStackFromEnd = false
            )
        }
        TransitionManager.beginDelayedTransition(rootLayout, ChangeBounds().setDuration(500))
        ObjectAnimator.ofFloat(recycleCategoriesView, "rotation", 0f, 270f)
    }



    /**
     * Builds the product recycler's layout for the current size, enables endless paging and
     * installs a fresh drag helper. It is called again after each size change and after a reset.
     */
    private fun setRecyclerMenu() {
        handlerMultiUIwh960({
            recyclerMenu.layoutAnimation = layoutAnimation
            val sizeItem = getWidthItemProductCustom()
            val itemWidth = resources.getDimensionPixelSize(sizeItem)
            // The grid helper returns both the spacing and the row count for this item width, and
            // both are passed to initGridLayoutManager.
            val (spaceInDp, rowCount) = itemWidth.getCountAndSpaceInGrid(resources, 0.6f)
            if (recyclerMenu.layoutManager != null) {
                recyclerMenu.removeItemDecor()
            }
            recyclerMenu.initGridLayoutManager(
                    rowCount,spaceInDp,itemWidth
            )
        }, {
            recyclerMenu.initLinearLayoutManager(RecyclerView.HORIZONTAL,false)
        })
        recyclerMenu.setOnEndlessScrolling(this)
        val itemTouchCallback = object : ItemTouchHelper.Callback() {
            override fun getMovementFlags(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder
            ): Int {
                // Dragging is allowed in all four directions, and the swipe flags are 0, so
                // onSwiped never needs to act.
                return makeMovementFlags(
                        ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END,
                        0
                )
            }

            override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
            ): Boolean {
                // Only tells the adapter to animate the move. The presenter receives the list and
                // both positions in onMoved.
                adapterMenu.notifyItemMoved(viewHolder.adapterPosition, target.adapterPosition)
                return true
            }

            override fun onMoved(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    fromPos: Int,
                    target: RecyclerView.ViewHolder,
                    toPos: Int,
                    x: Int,
                    y: Int
            ) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y)
                if (!isChangeProductPosition) {
                    isChangeProductPosition = true
                }
                // Each move passes the adapter's whole list with the from and to positions, so the
                // presenter tracks the new order step by step until Apply saves it.
                presenter.changePositionProduct(adapterMenu.getList(), fromPos, toPos)
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

            }
        }

        // The helper of an earlier call is taken off first, so one drag reports each move once.
        itemTouchHelper?.attachToRecyclerView(null)
        itemTouchHelper = ItemTouchHelper(itemTouchCallback)
        itemTouchHelper?.attachToRecyclerView(recyclerMenu)
    }

    /**
     * Each branch hands a new mutable copy of the list to its own adapter, and only the first
     * branch replays the layout animation.
     */
    override fun showCategoryList(categoryList: List<Categorie>) {
        handlerMultiUIwh960({
            adapterGroup.setList(categoryList.toMutableList())
            recycleCategoriesView.scheduleLayoutAnimation()
        }, {
            adapterGroupDefault.setList(categoryList.toMutableList())
        })
    }

    override fun showListMenu(productList: List<Product>, isFirst: Boolean) {
        // A page shorter than PAGE_SIZE is taken to be the last one. For example, PAGE_SIZE items
        // set isLoadMore to true, while PAGE_SIZE minus 1 items set it to false and start the
        // layout animation.
        isLoadMore = productList.size >= DataManager.PAGE_SIZE
        adapterMenu.loadMoreItem(productList)
        if (!isLoadMore) {
            recyclerMenu.scheduleLayoutAnimation()
        }
    }

    /**
     * Empties the adapter, sets it on the recycler again and asks for the first page from offset
     * 0. This is used whenever the item size or saved order changes.
     */
    private fun reloadListMenu() {
        adapterMenu.clearAll()
        recyclerMenu.setAdapter(adapterMenu.setListener(listener = { }))
        presenter.getListMenu(0)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.reset_cashier_setting, menu)
        mnuReset = menu.findItem(R.id.mnuReset)
        // The first branch shows the reset entry with no icon, and the second gives it the refresh
        // drawable.
        handlerMultiUIwh960({
            mnuReset.icon = null
        }, {
            mnuReset.icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_refresh_primary_color_24dp, null)
        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Restore the original item size when leaving without applying
                if (!isSaved) {
                    preferencesHelper.putMenuItemSize(sizeMenuItemClone)
                }
                onBackPressed()
                true
            }
            R.id.mnuReset -> {
                showDialogConfirmReset()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * The confirm action calls resetProductPosition in both branches, and the result comes back
     * through updateUIAfterReset.
     */
    private fun showDialogConfirmReset() {
        showDialogBasic(
                R.string.khoi_phuc_cai_dat,
                R.string.thong_bao_khoi_phuc_cai_dat,
                R.string.dong_y,
                {
                    handlerMultiUIwh960({
                        presenter.resetProductPosition()
                    }, {
                        presenter.resetProductPosition()
                    })
                },
                R.string.huy_bo,
                { dismissDialog() }
        )
    }


    /**
     * On failure it only shows an error toast. On success, the first branch restores a vertical
     * layout with the default size and stores both, and the product list is reloaded either way.
     */
    override fun updateUIAfterReset(isSuccessful: Boolean) {
        if (!isSuccessful) {
            showToast(R.string.xay_ra_loi_trong_qua_trinh_dong_bo, false, 1)
            return
        } else {
            showToast(R.string.cap_nhat_du_lieu_thanh_cong, false, 2)
        }
        handlerMultiUIwh960({
            isVertical = true
            preferencesHelper.putCategoriesVertical(isVertical)
            setRecyclerGroupHw960(isVertical)
            val btnTitle = if (isVertical) getString(R.string.xoay_ngang) else getString(R.string.xoay_doc)
            btnChangePosition.text = btnTitle
            // check fires the radio listener whenever the selection changes, and that listener
            // clears isSaved. This is why isSaved is set to true only at the end of this block.
            rdGroupSizeMenu.check(R.id.rdnDefault)
            preferencesHelper.putMenuItemSize(2)
            setRecyclerMenu()
            isSaved = true
        }, { })
        reloadListMenu()
    }

    override fun onDestroy() {
        // Detaches the view before super.onDestroy so the presenter stops calling back into a
        // finishing activity.
        presenter.detachView()
        super.onDestroy()
    }

    /**
     * Appends a LoadMore row and requests the next offset only when the last row is not already a
     * LoadMore placeholder, more pages are expected, and the count is a whole number of pages. For
     * example, with 2×PAGE_SIZE items loaded, it requests offset 2×PAGE_SIZE.
     */
    override fun loadNextPage(page: Int, totalItemsCount: Int, view: RecyclerView) {
        val currentPosition = adapterMenu.itemCount
        if (adapterMenu.getList()[currentPosition - 1] !is LoadMore && isLoadMore) {
            if (totalItemsCount % DataManager.PAGE_SIZE == 0) {
                adapterMenu.insertItem(currentPosition, LoadMore())
                presenter.getListMenu(totalItemsCount)
            }
        }
    }

    /**
     * Clears the product list and resets the endless-scroll state on recyclerMenu.
     */
    override fun resetEndless() {
        adapterMenu.clearAll()
        recyclerMenu.resetEndlessScrolling()
    }
}
