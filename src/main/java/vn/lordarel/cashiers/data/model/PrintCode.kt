package vn.lordarel.cashiers.data.model

/**
 * A placeholder of the label templates, written {code} in a template, and what it stands for.
 */
data class PrintCode(val code: String = "", val description: String? = null)
