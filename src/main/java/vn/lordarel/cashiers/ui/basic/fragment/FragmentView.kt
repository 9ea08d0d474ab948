package vn.lordarel.cashiers.ui.basic.fragment

/**
 * Marker for the views that are fragments.
 */
interface FragmentView
