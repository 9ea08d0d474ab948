package vn.lordarel.cashierspos365.ui.basic

/**
 * Marker for the views that presenters attach to.
 */
interface MvpView
