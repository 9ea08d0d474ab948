package vn.lordarel.cashiers.print

/**
 * The kind of printer a Printer is; value is what Printer.id holds.
 */
enum class PrintType(val value: Int) {
    NO_PRINT(0),
    LOCAL_PRINT(1),
    LAN_PRINT(2),
    BLUETOOTH_PRINT(3),
    USB_PRINT(4)
}
