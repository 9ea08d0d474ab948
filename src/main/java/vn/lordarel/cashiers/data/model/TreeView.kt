package vn.lordarel.cashiers.data.model

/**
 * A node of the price-book tree.
 */
class TreeView
