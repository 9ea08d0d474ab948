package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.SerializedName

/**
 * The body that saves a print template on the server.
 */
class PrintTemplateTemp(@SerializedName("PrintTemplate") val printTemplate: TempPrint)
