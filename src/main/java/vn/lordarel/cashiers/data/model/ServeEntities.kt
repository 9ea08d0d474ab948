package vn.lordarel.cashiers.data.model

/**
 * A product chosen in the search, with how many.
 */
data class ServeEntities(
    var itemCount: Double? = null
)
