package vn.lordarel.cashiers.data.model

/**
 * A kitchen ticket for the lines of one table going to one printer; count is the day's ticket
 * number and lien the copy label when two copies are printed.
 */
data class PrintCook(
    var roomName: String? = "",
    var pos: String = "",
    var code: String = "",
    var printerName: String = "",
    var listProduct: List<Product> = listOf(),
    var orderCode: String = "",
    var servedByName: String = "",
    var count: Int = 0,
    var lien: String = ""
)
