package vn.lordarel.cashiers.data.model

/**
 * One text line of a label template in printer commands: `TEXT x,y,"font",rotation,xMul,yMul,"text"`.
 */
data class TempObject(
    var text: String = "",
    var x: Int = 0,
    var y: Int = 0,
    var font: String = ""
) {
    companion object {
        private val TEXT_COMMAND = Regex("""TEXT\s+(\d+)\s*,\s*(\d+)\s*,\s*"([^"]*)"\s*,[^,]*,[^,]*,[^,]*,\s*"(.*)"""")

        /**
         * The TEXT command of a line; null for any other command.
         */
        fun convertToTextObject(line: String): TempObject? =
            TEXT_COMMAND.matchEntire(line)?.destructured?.let { (x, y, font, text) ->
                TempObject(text, x.toInt(), y.toInt(), font)
            }
    }
}
