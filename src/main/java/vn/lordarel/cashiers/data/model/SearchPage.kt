package vn.lordarel.cashiers.data.model

/**
 * A page of a server list: skip rows, then the server's page (20) of those the OData filter keeps.
 * The callers give top 0, inlineCount 1 and orderBy null: the server's page with the count of all,
 * in the order the list call asks.
 */
class SearchPage(val top: Int, val skip: Int, val filter: String, val inlineCount: Int, val orderBy: String?)
