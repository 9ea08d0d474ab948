package vn.lordarel.cashiers.data.model

/**
 * A page of a server list: skip rows, then top rows (0: the server's page of 20) of those the OData
 * filter keeps. The callers give inlineCount 1 and orderBy null: with the count of all, in the order
 * the list call asks.
 */
class SearchPage(val top: Int, val skip: Int, val filter: String, val inlineCount: Int, val orderBy: String?)
