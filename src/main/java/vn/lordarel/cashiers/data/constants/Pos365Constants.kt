package vn.lordarel.cashiers.data.constants

object Pos365Constants {
    /**
     * Base of every request. UnauthorisedInterceptor puts the signed-in host and its scheme in
     * place and keeps this port.
     */
    const val BASE_URL_API = "https://cashier.example:9365/"

    /**
     * The last line of a printed bill.
     */
    const val CONTENT_FOOTER_POS365 = "In từ ứng dụng Thu ngân"
}
