package vn.lordarel.cashiers.ui.shop.fragment

import androidx.fragment.app.Fragment

/**
 * A page of the shop's products.
 */
class PageShopFragment : Fragment()
