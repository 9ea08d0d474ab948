package vn.lordarel.cashiers.ui.searchv2.fragment

import androidx.fragment.app.Fragment

/**
 * A page of products of the product search (the search screen's own issue fills it).
 */
class SearchPageFragmentV2 : Fragment()
