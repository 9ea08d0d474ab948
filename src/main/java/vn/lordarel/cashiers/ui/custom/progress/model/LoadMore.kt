package vn.lordarel.cashiers.ui.custom.progress.model

/**
 * Placeholder row shown at the end of a list while its next page loads.
 */
class LoadMore
