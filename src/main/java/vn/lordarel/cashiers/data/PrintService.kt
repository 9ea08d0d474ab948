/*
 * Turns order, kitchen, cash-flow, stock, return and voucher data into HTML print documents, and
 * drives a print queue held on CashierApplication that runs one job at a time. The companion
 * functions fill a template in three steps: they cut out the repeating row block marked by
 * "<!--Body Table-->", build one row per item, then replace each placeholder key in insertion
 * order. The startAction* methods put QueueDataPrint jobs on app.queuePrint, or on
 * app.listPrintBack until a WebView is set, and handlerPrint takes the next job. HTML jobs are
 * loaded into the shared WebView, captured as a Picture when the page finishes, scaled to the
 * printer width and sent to a Bluetooth or built-in printer. Each finished job calls handlerPrint
 * again until the queue is empty.
 */
package vn.lordarel.cashiers.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Picture
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.roundToLong
import timber.log.Timber
import vn.lordarel.cashiers.CashierApplication
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.data.constants.Pos365Constants
import vn.lordarel.cashiers.data.local.BluetoothHelper
import vn.lordarel.cashiers.data.local.PreferencesHelper
import vn.lordarel.cashiers.data.model.Account
import vn.lordarel.cashiers.data.model.CashFlowResult
import vn.lordarel.cashiers.data.model.JsonContent
import vn.lordarel.cashiers.data.model.OrderStockListDetail
import vn.lordarel.cashiers.data.model.OrderStockResult
import vn.lordarel.cashiers.data.model.Partner
import vn.lordarel.cashiers.data.model.PrintCook
import vn.lordarel.cashiers.data.model.PrintTransform
import vn.lordarel.cashiers.data.model.Printer
import vn.lordarel.cashiers.data.model.QueueDataPrint
import vn.lordarel.cashiers.data.model.ResultReturnProduct
import vn.lordarel.cashiers.data.model.ReturnProductDetail
import vn.lordarel.cashiers.data.model.VoucherResult
import vn.lordarel.cashiers.print.EscPosManager
import vn.lordarel.cashiers.print.PrintType
import vn.lordarel.cashiers.ui.custom.toast.DisplayToast
import vn.lordarel.cashiers.util.extension.*
import vn.lordarel.cashierspos365.injection.ApplicationContext

/**
 * Singleton that holds the print WebView and its overlay and runs the queue loop. The queue, the
 * isPrinting flag and the current job fields live on CashierApplication, reached by casting
 * applicationContext, so every instance method assumes the injected context is a
 * CashierApplication.
 */
@Singleton
class PrintService @Inject
/**
 * mDataManager stores jobs whose print failed. The preferences helper supplies confirmation
 * printers, failure messages and the hidden print mode flag. EscPosManager and BluetoothHelper are
 * the two output channels used below.
 */
constructor(private var mDataManager: DataManager, internal val mPreferencesHelper: PreferencesHelper
            , internal val mEscPosManager: EscPosManager, internal val mBluetoothHelper: BluetoothHelper
            , @ApplicationContext private val applicationContext: Context) {

    // Built with the no-argument constructor, so it is tied to the Looper of the thread that
    // constructs the service; it only posts the print-failure toasts.
    private var mHandler: Handler = Handler()

    // Template builders live in the companion so screens can produce HTML without an instance;
    // none of them touch the queue.
    companion object {
        // Builds the kitchen ticket: each non-timer product with an unprinted quantity becomes one
        // copy of the row template, and the header placeholders are filled afterwards. Returns an
        // empty string when no product has anything left to print, which startActionPrintCookV2
        // treats as nothing to send. When isProcess is true it changes printCook.listProduct by
        // advancing each product's processed count, so a second call with isProcess true prints
        // only what changed in between.
        fun getHtmlPrintCook(context: Context, preferencesHelper: PreferencesHelper, printCook: PrintCook, html: String, message: String = "", isProcess: Boolean = true): String {
            // An empty servedByName falls back to the logged-in user's name from preferences.
            val servedByName = if (printCook.servedByName.isNullOrEmpty()) preferencesHelper.currentUser.name else printCook.servedByName

            // The row template is the text between the first and second "<!--Body Table-->"
            // markers. It stays inside html and is later used as a map key, so the whole sample
            // block is swapped for the generated rows.
            val htmlSplits: MutableList<String> = html.split("<!--Body Table-->").toMutableList()
            var htmlOrderDetail = ""
            if (htmlSplits.size >= 2) {
                htmlOrderDetail = htmlSplits[1]
            }

            // A separate JsonContent carrying the same product list is handed to sumPriceDisplay,
            // which takes an order object alongside each product.
            val json = JsonContent()
            json.orderDetails = printCook.listProduct
            var htmlProducts = ""
            var position = 0
            for (product in printCook.listProduct) {
                // Timer products are never printed on the ticket and do not advance position.
                if (!product.isTimer) {
                    // When no printer name is set, the first non-timer product's printer is taken
                    // and kept for the rest of the loop; startActionPrintCookV2 later routes the
                    // ticket by this name.
                    if (printCook.printerName.isNullOrEmpty()) {
                        printCook.printerName = product.printer
                    }

                    // A description that trims to the text "null" counts as empty. Otherwise each
                    // ';'-separated part is HTML-encoded and put on its own line, so "a;b" becomes
                    // "<br>a<br>b".
                    var description = if (product.description.isNullOrEmpty()) ""
                    else {
                        val trimmed = product.description?.trim()
                        if (trimmed != "null") "<br>" + product.description.orEmpty().split(";").joinToString("<br>") { htmlText(it) } else ""
                    }

                    // Only the part not yet sent to the kitchen prints: quantity 5 with processed
                    // 3 gives 2, while quantity 2 with processed 5 gives -3, a cancelled or
                    // returned amount.
                    val productQuantity = product.quantity - product.processed
                    // A zero difference means the line was fully sent already, so no row is
                    // produced.
                    if (productQuantity != 0.0) {

                        val htmlProduct = htmlOrderDetail
                        // position counts only the rows actually printed, so skipped products
                        // leave no gaps in the numbering.
                        position++
                        if (message.isNotEmpty()) {
                            // A message from the caller is appended to the notes and takes the
                            // place of the cancel note for negative quantities.
                            description += "<br>$message"
                        } else if (productQuantity < 0) {
                            // A cancelled or returned quantity only shows the cancel note
                            description = "<br>" + context.getString(R.string.SL_huy_tra)
                        }
                        // Adding the printed amount makes processed equal quantity, so a later
                        // call skips this product until its quantity changes; in the -3 example,
                        // processed drops from 5 to 2.
                        if (isProcess) {
                            product.processed = product.processed + productQuantity
                        }


                        // Non-positive quantities get a line-through style. The original-price
                        // cell shows only when basePriceCustomAndTopping is above the selling
                        // price, and the discount cell only when discountRatio is above zero.
                        val htmlString = htmlProduct.replace("{STT_Hang_Hoa}", position.toString())
                                .replace("{So_Luong_Check}", if (productQuantity <= 0) "text-decoration: line-through;" else "")
                                .replace("{Ten_Hang_Hoa}", htmlText(product.name))
                                .replace("{Ghi_Chu_Hang_Hoa}", description)
                                .replace("{So_Luong}", productQuantity.numberFormat())
                                .replace("{DVT_Hang_Hoa}", product.currentUnitString() ?: "")
                                .replace("{Don_Gia_Goc_Hien_Thi_Check}", "style=\"display:" + (if (product.basePriceCustomAndTopping > product.price) "block" else "none") + ";\"")
                                .replace("{Don_Gia_Goc_Hien_Thi}", product.basePriceCustomAndTopping.numberFormat())
                                .replace("{Don_Gia}", product.priceDisplay)
                                .replace("{Thanh_Tien_Hang_Hoa}", product.sumPriceDisplay(context.resources, preferencesHelper.checkCurrencyVnd(), json))
                                .replace("{Chiet_Khau_Hang_Hoa%}", product.discountRatio.numberFormat() + "%")
                                .replace("{Chiet_Khau_Hang_Hoa_Check}", "style=\"visibility:" + (if (product.discountRatio > 0) "unset" else "collapse") + ";\"")
                        htmlProducts += htmlString
                    }
                }
            }

            // Empty output signals nothing to print, instead of a ticket with a header and no
            // rows.
            if (htmlProducts.isEmpty()) {
                return ""
            }
            // mutableMapOf keeps insertion order, and each replacement below runs on the text
            // already changed by the earlier ones. The row-template key is added last, so the row
            // template must not contain any header placeholder added before it, or the key would
            // no longer match.
            val placeholders: MutableMap<String, String> = mutableMapOf()
            val currentDate = Date().convertToTimeZone()
            placeholders["{Gio_Hien_Tai}"] = currentDate.convertTimeZoneToString()
            placeholders["{STT_Don_Hang}"] = printCook.count.toString()
            // Both capitalisations of this check token are filled, so templates written with
            // either spelling work; the row collapses when lien is empty.
            placeholders["{Lien_Check}"] = "style=\"visibility:" + (if (printCook.lien.isNotEmpty()) "unset" else "collapse") + ";\""
            placeholders["{Lien_check}"] = "style=\"visibility:" + (if (printCook.lien.isNotEmpty()) "unset" else "collapse") + ";\""
            placeholders["{Lien}"] = printCook.lien
            // The room name is led by a space and followed by pos in square brackets.
            placeholders["{Ten_Phong_Ban}"] = " " + printCook.roomName + " [" + printCook.pos + "]"
            placeholders["{Nhan_Vien}"] = servedByName
            placeholders["{Ma_Hoa_Don_Check}"] = "style=\"visibility:" + (if (printCook.code.isNotEmpty()) "unset" else "collapse") + ";\""
            placeholders["{Ma_Hoa_Don}"] = printCook.code
            placeholders["{Ma_Don_Hang_Check}"] = "style=\"visibility:" + (if (printCook.orderCode.isNotEmpty()) "unset" else "collapse") + ";\""
            placeholders["{Ma_Don_Hang}"] = printCook.orderCode
            // Replacing the row template itself swaps the single sample row for all generated
            // rows; the marker comments around it remain in the output.
            placeholders[htmlOrderDetail] = htmlProducts

            var htmlPrint = html
            // Each key replaces every occurrence, not just the first.
            for ((key, value) in placeholders) {
                htmlPrint = htmlPrint.replace(key, value)
            }
            return htmlPrint
        }

        // Builds an order document from a stored template: item rows, surcharge rows, store and
        // customer header, loyalty points, totals, VAT, payment details and footer. typeHeader is
        // printed as the title. It also decides whether the invoice-code image row is appended and
        // whether the image and payment-footer tokens are blanked at the end. code feeds the
        // document number line and the optional barcode and QR images, and number is the label
        // printed before it.
        fun getHtmlPrintCustom(context: Context, preferencesHelper: PreferencesHelper, dataManager: DataManager, jsonContent: JsonContent, typeHeader: String, code: String, number: String, html: String): String {
            val sessionSetting = preferencesHelper.sessionSetting

            // Runs before anything below reads moreAttributesLocal, which supplies the surcharges
            // and the point discount.
            jsonContent.convertMoreAttributesToObject()

            // Barcode and QR images are built lazily, and only when the template contains their
            // placeholder; if generation returns null the plain code text is inserted instead.
            val barcodeInvoiceCode by lazy {
                generateBarcode128(code)?.toStringBase64() ?: code
            }
            val qrcodeInvoiceCode by lazy {
                generateQR(code)?.toStringBase64() ?: code
            }

            val currentRetailer = preferencesHelper.sessionSetting.currentRetailer
            val partner = jsonContent.partner ?: Partner()
            var cusName = jsonContent.partner?.name ?: ""
            // A missing or empty customer name prints the khach_le string.
            cusName = if (cusName.isEmpty()) context.getString(R.string.khach_le) else cusName
            var cusPhone = jsonContent.partner?.phone ?: ""
            // A non-empty phone gets a " - " prefix so it can sit right after the name; an empty
            // one prints nothing.
            cusPhone = if (cusPhone.isEmpty()) "" else (" - " + cusPhone)
            val cusAddress = jsonContent.partner?.address ?: ""
            // Returns the customer's point balance after this order and the points this order
            // earns; see getPointToPrint.
            val (point, currentPoint) = getPointToPrint(dataManager, jsonContent)

            var vatMethod = jsonContent.VATMethod

            // VAT rows show only when vat is positive and either rates are given or vatMethod is
            // non-zero; vatMethod 0 with empty vatRates hides them.
            val isVat = ((jsonContent.vatRates.isNotEmpty() || vatMethod != 0) && jsonContent.vat > 0)
            // The payment method name comes from the session account whose id matches accountId,
            // falling back to an Account named with the tien_mat string.
            val account = sessionSetting.accounts.firstOrNull { it.id == jsonContent.accountId } ?: Account(name = context.getString(R.string.tien_mat))
            // In VND the pre-discount total is rounded to a whole number, while other currencies
            // go through roundUpPercent; vatMethod 2 is passed to totalOrderDetail as its flag.
            val totalBeforeTax = if (preferencesHelper.checkCurrencyVnd()) jsonContent.totalOrderDetail(vatMethod == 2).roundToLong().numberFormat() else jsonContent.totalOrderDetail(vatMethod == 2).roundUpPercent().numberFormat()
            val total = if (preferencesHelper.checkCurrencyVnd()) jsonContent.total.roundToLong().numberFormat() else jsonContent.total.numberFormat()
            val totalTexts = convertToVnWords(jsonContent.total, true)
            // The percent text comes from discountRatio when it is positive. Otherwise it comes
            // from discountToView, but only if that is a String already containing '%'; in every
            // other case the cell is empty.
            val discountValue = if (jsonContent.discountRatio > 0) jsonContent.discountRatio.toString() + "%"
            else if (jsonContent.discountToView is String && (jsonContent.discountToView as String).contains("%")) jsonContent.discountToView.toString()
            else ""

            // Missing dates default to now. The exit time is the later of the purchase and active
            // dates, and purchaseDate wins a tie, so active 10:00 with purchase 11:30 prints
            // 11:30.
            val activeDate = if (jsonContent.activeDate.isNullOrEmpty()) Date() else jsonContent.activeDate.convertTimeZoneToDateTime()
            val purchaseDate = if (jsonContent.purchaseDate.isNullOrEmpty()) Date() else jsonContent.purchaseDate.convertTimeZoneToDateTime()
            var date = activeDate
            if (!purchaseDate.before(activeDate)) {
                date = purchaseDate
            }

            var displayFooter = preferencesHelper.getPrintInformationFooter(context.resources)
            // The image row holding {IMAGE_PLACEHOLDER} and {FOOTER_VN_PAY} is built only for the
            // hoa_don_thanh_toan header with a non-empty code. It is spliced in through the
            // "</body>" replacement below, and for that header this method does not fill those two
            // tokens.
            var displayCodeInvoiceFooter = if (code.isNotEmpty() && typeHeader == context.getString(R.string.hoa_don_thanh_toan)) {
                "\n                            <tr>\n                                <td style=\"text-align: center; border: none;\">\n                                    <img src='{IMAGE_PLACEHOLDER}'/>\n                                </td>\n                            </tr>\n                            {FOOTER_VN_PAY}\n                        "
            } else ""

            // The row template is cut the same way as in getHtmlPrintCook: the text between the
            // first two "<!--Body Table-->" markers.
            val htmlSplits: MutableList<String> = html.split("<!--Body Table-->").toMutableList()
            var htmlOrderDetailTemp = ""
            if (htmlSplits.size >= 2) {
                htmlOrderDetailTemp = htmlSplits[1]
            }

            var htmlOrderDetail = ""
            // Every order detail prints, numbered from 1; there is no processed-quantity or timer
            // filtering here.
            jsonContent.orderDetails.forEachIndexed { index, product ->
                var description = if (product.description.isNullOrEmpty()) "" else {
                    val trimmed = product.description?.trim()
                    if (trimmed != "null") "<br>" + product.description.orEmpty().split(";").joinToString("<br>") { htmlText(it) } else ""
                }

                // The unit comes from largeUnit when the line is sold in the large unit.
                // {Don_Gia_Tru_Topping} is price minus totalTopping, for example 45000 - 10000 =
                // 35000, and the topping row is hidden when topping is empty.
                val htmlString = htmlOrderDetailTemp.replace("{STT_Hang_Hoa}", index.plus(1).numberFormat())
                        .replace("{Ten_Hang_Hoa}", htmlText(product.name))
                        .replace("{Ghi_Chu_Hang_Hoa}", description)
                        .replace("{So_Luong}", product.quantityDisplayPrint)
                        .replace("{DVT_Hang_Hoa}", if (product.isLargeUnit) product.largeUnit else product.unit)
                        .replace("{Don_Gia_Goc_Hien_Thi_Check}", "style=\"display:" + (if (product.basePriceCustomAndTopping > product.price) "block" else "none") + ";\"")
                        .replace("{Don_Gia_Goc_Hien_Thi}", product.basePriceCustomAndTopping.numberFormat())
                        .replace("{Don_Gia}", product.priceDisplay)
                        .replace("{Topping_Check}", "style=\"visibility:" + (if (!product.topping.isNullOrEmpty()) "unset" else "collapse") + ";\"")
                        .replace("{Don_Gia_Tru_Topping}", (product.price - product.totalTopping).numberFormat())
                        .replace("{Thanh_Tien_Hang_Hoa}", product.sumPriceDisplay(context.resources, preferencesHelper.checkCurrencyVnd(), jsonContent))
                        .replace("{Chiet_Khau_Hang_Hoa%}", product.discountRatio.numberFormat() + "%")
                        .replace("{Chiet_Khau_Hang_Hoa_Check}", "style=\"visibility:" + (if (product.discountRatio > 0) "unset" else "collapse") + ";\"")
                htmlOrderDetail += htmlString
            }

            var htmlSurchargeTemp = ""
            // Surcharge rows use the block after the first "<!--Body Phu thu-->" marker, cut the
            // same way as the item rows.
            val htmlSurchargeSplits = html.split("<!--Body Phu thu-->").toMutableList()
            if (htmlSurchargeSplits.size >= 2) {
                htmlSurchargeTemp = htmlSurchargeSplits[1]
            }

            var htmlRetailerExtraTemp = ""
            // One row per additional service, and a null list gives no rows; '#' in a service name
            // prints as a space.
            jsonContent.moreAttributesLocal.additionalServices?.forEach { retailerExtra ->
                val percent = if (retailerExtra.isPercent) "(" + retailerExtra.value.toString() + "%)" else ""
                val htmlString = htmlSurchargeTemp.replace("{Ten_Phu_Thu}", retailerExtra.name.replace("#", " "))
                        .replace("{Phu_Thu%}", percent)
                        .replace("{Thanh_Tien_Phu_Thu}", retailerExtra.total.numberFormat())
                htmlRetailerExtraTemp += htmlString
            }

            // Insertion order matters here too. The item and surcharge template keys come after
            // the store, customer and point tokens, so those tokens must not appear inside the row
            // templates. {Thanh_Tien_Phu_Thu} is added after the surcharge key, so each surcharge
            // row keeps its own amount and only the occurrences left over get the services total.
            val placeholders: MutableMap<String, String> = mutableMapOf()
            placeholders["{Logo_Full}"] = currentRetailer.logo
            placeholders["{Logo_Full_Check}"] = "style=\"visibility:" + (if (currentRetailer.logo.isNullOrEmpty()) "collapse" else "unset") + ";\""
            placeholders["{Ten_Cua_Hang}"] = preferencesHelper.printInformationName
            placeholders["{Dia_Chi_Cua_Hang}"] = preferencesHelper.printInformationAddress
            placeholders["{Dien_Thoai_Cua_Hang}"] = preferencesHelper.printInformationPhone
            placeholders["{Loai_Hoa_Don}"] = typeHeader
            placeholders["{Ma_Chung_Tu_Check}"] = "style=\"visibility:" + (if (code.isNotEmpty()) "unset" else "collapse") + ";\""
            placeholders["{Ma_Chung_Tu}"] = number + ": " + code
            // Dates with no value fall back to the current time passed through convertToTimeZone
            // before formatting.
            placeholders["{Ngay_Tao_Karaoke}"] = (if (jsonContent.purchaseDate.isNullOrEmpty()) Date().convertToTimeZone() else jsonContent.purchaseDate).convertTimeZoneToDateString()
            placeholders["{Ngay}/{Thang}/{Nam}-{Gio}:{Phut}-Vao"] = (if (jsonContent.activeDate.isNullOrEmpty()) Date().convertToTimeZone() else jsonContent.activeDate).convertTimeZoneToString()
            placeholders["{Ngay}/{Thang}/{Nam}-{Gio}:{Phut}-Ra"] = date.convertToStringDateTime()
            placeholders["{Ten_Khach_Hang}"] = htmlText(cusName)
            placeholders["{Dien_Thoai_Khach_Hang}"] = htmlText(cusPhone)
            placeholders["{Dia_Chi_Khach_Hang}"] = htmlText(cusAddress)
            placeholders["{Diem_Thuong_Check}"] = "style=\"visibility:" + (if (jsonContent.moreAttributesLocal.pointDiscount > 0) "unset" else "collapse") + ";\""
            placeholders["{Diem_thuong_check}"] = "style=\"visibility:" + (if (jsonContent.moreAttributesLocal.pointDiscount > 0) "unset" else "collapse") + ";\""
            placeholders["{Diem_Thuong_Su_Dung}"] = jsonContent.moreAttributesLocal.pointDiscount.numberFormat()
            placeholders["{Tien_Thuong_Su_Dung}"] = jsonContent.moreAttributesLocal.pointDiscountValue.numberFormat()
            placeholders["{Diem_Thuong_Cu}"] = partner.point.numberFormat()
            placeholders["{Diem_Thuong_Moi}"] = point.numberFormat()
            placeholders["{Diem_Thuong_Phat_Sinh}"] = currentPoint.numberFormat()
            placeholders["{Nhan_Vien}"] = dataManager.getCurrentUserName()
            // Unlike the kitchen ticket, no space is added before the room name here.
            placeholders["{Ten_Phong_Ban}"] = jsonContent.roomName + "[" + jsonContent.pos + "]"
            placeholders[htmlOrderDetailTemp] = htmlOrderDetail
            placeholders[htmlSurchargeTemp] = htmlRetailerExtraTemp
            placeholders["{Thanh_Tien_Phu_Thu}"] = jsonContent.totalAdditionalServices.numberFormat()
            placeholders["{Tong_Truoc_Chiet_Khau}"] = totalBeforeTax
            placeholders["{Chiet_Khau_Check}"] = "style=\"visibility:" + (if (jsonContent.discount > 0) "unset" else "collapse") + ";\""
            placeholders["{Chiet_Khau}"] = jsonContent.discount.numberFormat()
            placeholders["{Chiet_Khau%}"] = discountValue
            placeholders["{VAT_Check}"] = "style=\"visibility:" + (if (isVat) "unset" else "collapse") + ";\""
            placeholders["{VAT}"] = jsonContent.vat.numberFormat()
            // The rate percentage prints only for vatMethod 0; other methods leave it empty.
            placeholders["{VAT%}"] = if (vatMethod == 0) jsonContent.vatRates + "%" else ""
            placeholders["{Tong_Cong}"] = total
            placeholders["{Tong_Cong_Bang_Chu}"] = totalTexts
            // The received and change rows show only on the hoa_don_thanh_toan header, and only
            // when the change is non-zero or money was received.
            placeholders["{Excess_Cash_Check}"] = "style=\"visibility:" + (if ((jsonContent.excessCash != 0.0 || jsonContent.amountReceived > 0) && typeHeader == context.getString(R.string.hoa_don_thanh_toan)) "unset" else "collapse") + ";\""
            placeholders["{Tien_Khach_Dua}"] = jsonContent.amountReceived.numberFormat()
            placeholders["{Tien_Thua_Tra_Khach}"] = jsonContent.excessCash.numberFormat()
            placeholders["{Ghi_Chu_Check}"] = "style=\"visibility:" + (if (jsonContent.description.isNullOrEmpty()) "collapse" else "unset") + ";\""
            placeholders["{Ghi_Chu}"] = htmlText(jsonContent.description)
            placeholders["{Phuong_Thuc_Thanh_Toan}"] = account.name
            placeholders["{So_The_Cung_Check}"] = "style=\"visibility:" + (if (jsonContent.cardNumber.isNullOrEmpty()) "collapse" else "unset") + ";\""
            placeholders["{So_The_Cung}"] = jsonContent.cardNumber ?: ""
            placeholders["{Phi_Giao_Hang_Check}"] = "style=\"visibility:" + (if (jsonContent.safeShippingCost > 0) "unset" else "collapse") + ";\""
            placeholders["{Phi_Giao_Hang}"] = jsonContent.safeShippingCost.numberFormat()
            // An empty configured footer falls back to the cam_on_hen_gap_lai string.
            placeholders["{Chan_Trang}"] = (if (displayFooter.isEmpty()) context.getString(R.string.cam_on_hen_gap_lai) else displayFooter) + "<br>"
            placeholders["{FOOTER_POS_365}"] = Pos365Constants.CONTENT_FOOTER_POS365
            // Replacing the closing body tag appends a table holding the optional image row, then
            // three line breaks before the page ends, which adds blank paper after the content.
            placeholders["</body>"] = "<table style=\"width:100%; border: none;\" rules=rows>" + displayCodeInvoiceFooter + "</table></body>\n" +
                    "                            <br>\n" +
                    "                            <br>\n" +
                    "                            <br>\n" +
                    "                    "

            // The contains checks keep the lazy images from being generated when the template
            // never uses them.
            if (html.contains("{Ma_Vach_Chung_Tu}")) {
                placeholders["{Ma_Vach_Chung_Tu}"] = barcodeInvoiceCode
            }

            if (html.contains("{Ma_Qr_Chung_Tu}")) {
                placeholders["{Ma_Qr_Chung_Tu}"] = qrcodeInvoiceCode
            }

            var htmlPrint = html
            for ((key, value) in placeholders) {
                htmlPrint = htmlPrint.replace(key, value)
            }

            // For the hoa_don_ban_hang and hoa_don_tam_tinh headers, any image and payment-footer
            // tokens left in the template are blanked and any remaining {FOOTER_POS_365} is
            // filled. Other headers return with those tokens untouched.
            if (typeHeader == context.getString(R.string.hoa_don_ban_hang) || typeHeader == context.getString(R.string.hoa_don_tam_tinh)) {
                htmlPrint = htmlPrint
                        .replace("{IMAGE_PLACEHOLDER}", "")
                        .replace("{FOOTER_VN_PAY}", "")
                        .replace("{FOOTER_POS_365}", Pos365Constants.CONTENT_FOOTER_POS365)
            }

            return htmlPrint
        }

        // Reads backwards from index to the nearest '{' and returns the code in between
        private fun filterPrintCode(output: String, index: Int): String? {
            try {
                var code = ""
                for (position in index downTo 0) {
                    val char = output[position].toString()
                    // Reading starts at index itself and gives null on a space or '}', so index
                    // must sit inside a token. For "x {ABC" with index 5 it collects C, B and A,
                    // meets '{' and returns "ABC"; an index past the end throws inside the try and
                    // also gives null.
                    if (char == " " || char == "}") {
                        return null
                    }
                    if (char == "{") {
                        return code.reversed()
                    }
                    code += char
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        // Null becomes empty and HTML special characters are escaped, so "a<b" prints as "a&lt;b"
        // instead of breaking the markup.
        private fun htmlText(text: String?): String = TextUtils.htmlEncode(text.orEmpty())

        // Returns the pair (new balance, points earned). Earned points are zero when settings
        // exclude discounted orders and this order has a discount. Otherwise each line adds price
        // × quantity / valueToPoint, except lines with a discount when product discounts are
        // excluded, and the sum goes through roundDownUnitK. One line of 50000 × 2 with
        // valueToPoint 10000 gives 10 before rounding.
        private fun getPointToPrint(dataManager: DataManager, json: JsonContent): Pair<Double, Double> {
            val config = dataManager.sessionLocal.settings

            var pointTotal = json.partner?.point ?: 0.0

            val currentPoint = if (config.excludeOrderDiscount && json.discountValue > 0) 0.0 else {
                var current = 0.0
                json.orderDetails.forEach { product ->
                    val point = if (config.excludeProductDiscount && product.discountRatio > 0) 0.0 else (product.price * product.quantity) / config.valueToPoint
                    current += point
                }
                roundDownUnitK(current)
            }
            // Spent points are subtracted before the earned ones are added, and the balance is
            // clamped at zero: balance 100, spent 30, earned 10 gives 80, while balance 5, spent
            // 30, earned 0 gives 0.
            pointTotal = if (json.moreAttributesLocal.pointDiscount > 0) {
                val pointCalc = (pointTotal - json.moreAttributesLocal.pointDiscount) + currentPoint
                if (pointCalc < 0) 0.0 else pointCalc
            } else pointTotal + currentPoint

            return Pair(pointTotal, currentPoint)
        }

        // Fills a customer card template. The barcode encodes "PN-" plus the customer code and
        // goes in as base64 at {IMAGE_PLACEHOLDER}, or as an empty string when generation returns
        // null; customers with id 0 or below print as "Khách lẻ".
        fun getHtmlPrintCustomer(preferencesHelper: PreferencesHelper, partner: Partner, html: String): String {
            val currentRetailer = preferencesHelper.sessionSetting.currentRetailer
            val barcodeText = generateBarcode128("PN-" + partner.code)
            val barcodeStr = barcodeText?.toStringBase64() ?: ""

            val placeholders = mapOf(
                "{Ten_Cua_Hang}" to currentRetailer.name,
                "{Dia_Chi_Cua_Hang}" to currentRetailer.address,
                "{Dien_Thoai_Cua_Hang}" to currentRetailer.phone,
                "{Ten_Chi_Nhanh}" to preferencesHelper.printInformationName,
                "{Ten_Khach_Hang}" to htmlText(partner.run { if (id <= 0) "Khách lẻ" else name }),
                "{Dien_Thoai_Khach_Hang}" to htmlText(partner.phone),
                "{Dia_Chi_Khach_Hang}" to htmlText(partner.address),
                "{Ma_Khach_Hang}" to partner.code,
                "{IMAGE_PLACEHOLDER}" to barcodeStr,
                "{Ma_Khach_Hang}" to partner.code
            )

            var htmlPrint = html
            for ((key, value) in placeholders) {
                htmlPrint = htmlPrint.replace(key, value)
            }
            return htmlPrint
        }

        // Fills a cash-flow slip. accountingTransactionType 1 uses the phieu_thu title, 2 uses
        // phieu_chi, and any other value leaves the title empty. A partnerId of 0 or below prints
        // "Khách lẻ" as the name, while phone and address still come from cashFlowPartner.
        fun getHtmlPrintCashFlow(context: Context, preferencesHelper: PreferencesHelper, cashFlowResult: CashFlowResult, html: String): String {
            val currentRetailer = preferencesHelper.sessionSetting.currentRetailer
            var title = ""
            when (cashFlowResult.accountingTransactionType) {
                1 -> title = context.getString(R.string.phieu_thu)
                2 -> title = context.getString(R.string.phieu_chi)
            }

            var pName = if (cashFlowResult.partnerId > 0) cashFlowResult.cashFlowPartner.name else "Khách lẻ"

            val placeholders = mapOf(
                "{Ten_Cua_Hang}" to currentRetailer.name,
                "{Dia_Chi_Cua_Hang}" to currentRetailer.address,
                "{Dien_Thoai_Cua_Hang}" to currentRetailer.phone,
                "{Loai_Phieu_Thu_Chi}" to title,
                "{Ma_Chung_Tu}" to cashFlowResult.code,
                "{Ngay_Giao_Dich}" to cashFlowResult.transDate.convertTimeZoneToDateString(),
                "{Ten_Khach_Hang}" to htmlText(pName),
                "{Dien_Thoai_Khach_Hang}" to htmlText(cashFlowResult.cashFlowPartner.phone),
                "{Dia_Chi_Khach_Hang}" to htmlText(cashFlowResult.cashFlowPartner.address),
                "{Ly_Do}" to htmlText(cashFlowResult.description),
                "{So_Tien}" to cashFlowResult.amount.numberFormat()
            )

            var htmlPrint = html
            for ((key, value) in placeholders) {
                htmlPrint = htmlPrint.replace(key, value)
            }
            return htmlPrint
        }

        // Builds a fixed table-move slip from inline markup rather than a stored template: title,
        // staff, current time, then the old room and pos followed by the new ones. The body style
        // sets the page width to 76mm.
        private fun getHtmlPrintTransform(context: Context, preferencesHelper: PreferencesHelper, printTransform: PrintTransform): String {
            // A blank employee name falls back to the logged-in user's name.
            val servedByName = if (printTransform.employee.isNullOrBlank()) preferencesHelper.currentUser.name else printTransform.employee
            // The title is upper-cased with the device's default locale.
            val title = context.getString(R.string.chuyen_ban).uppercase(Locale.getDefault())

            return """
                <!DOCTYPE html>
                <html lang="en">
                  <head>
                    <meta charset="UTF-8">
                    <title>Document</title>
                    <style>
                      table, th, td {border-collapse: collapse;font-size:15px;}
                      td {text-align: right;word-wrap: break-word;max-width: 0px;}
                    </style>
                  </head>
                  <body style="width:76mm;" rules=rows align="center">
                    <table style="width:100%; border: none;" rules=rows>
                      <tr>
                        <td style="text-align: center; border: none;font-size:18px">
                          <b>${title}</b>
                        </td>
                      </tr>
                      <tr>
                        <td style="text-align: center; border: none;"> ----------------------------------------</td>
                      </tr>
                      <tr>
                        <td style="text-align: left; border: none;">
                            <b>${context.getString(R.string.nhan_vien)}</b>: ${servedByName}<br>
                            <b>${context.getString(R.string.ngay)}</b>: ${Date().convertToTimeZone().convertTimeZoneToString()}<br>
                        </td>
                      </tr>
                      <tr>
                        <td style="text-align: center; border: none;"> ----------------------------------------</td>
                      </tr>
                      <tr>
                        <td style="text-align: center; border: none;font-size:18px">
                            <b>
                                <br>${printTransform.roomName} [${printTransform.pos}] =>  ${printTransform.newRoomName} [${printTransform.newPos}]<br>
                            </b>
                         </td>
                      </tr>

                    </table>
                    <br>
                    <br>
                    <br>
                  </body>
                </html>
            """
        }

        // PHIẾU NHẬP HÀNG

        fun getHtmlPrintOrderStockImport(preferencesHelper: PreferencesHelper, orderStockResult: OrderStockResult, listProduct: OrderStockListDetail, html: String): String {
            // Builds a stock import slip. Rows are generated inline instead of from the template,
            // and the "<!--Body Table-->" marker itself is replaced, so the template must hold the
            // marker where the rows go. The parameter is shadowed by a var so the replacements can
            // be written back into it.
            var html = html
            val currentRetailer = preferencesHelper.sessionSetting.currentRetailer

            var i = 1
            var totalBeforeDiscount = 0.0
            var htmlDetail = ""
            for (r in listProduct.results) {
                val htmlString = """
                            <tr>
                            	<td style="text-align:center;">$i</td>
                            	<td>${r.product.code}</td>
                            	<td style="text-align:center;">${htmlText(r.product.name)}<br />
                            		<em>
                            			<span style="white-space:pre;">${htmlText(r.product.description.toString())}</span>
                            		</em>
                            	</td>
                            	<td style="text-align:center;">${formatQuantity(r.quantity)}</td>
                            	<td style="text-align:center;">${formatPriceTimeDescription(r.price)}</td>
                            	<td style="text-align:center;">${formatPriceTimeDescription(r.price * r.quantity)}</td>
                            </tr>
                        """
                // The pre-discount total is summed as quantity × price per line, so 3 × 20000 plus
                // 1 × 15000 gives 75000, independent of orderStockResult.total.
                totalBeforeDiscount += (r.quantity * r.price)
                htmlDetail += htmlString
                i++;
            }

            val placeholders: MutableMap<String, String> = mutableMapOf()
            placeholders["{Logo_Full_Check}"] = currentRetailer.logo
            placeholders["{Ten_Cua_Hang}"] = currentRetailer.name
            placeholders["{Dia_Chi_Cua_Hang}"] = currentRetailer.address
            placeholders["{Dien_Thoai_Cua_Hang}"] = currentRetailer.phone
            placeholders["{Ma_Chung_Tu}"] = orderStockResult.code
            placeholders["{Ngay_Giao_Dich}"] = orderStockResult.createdDate.convertTimeZoneToDateString()
            placeholders["{Nha_Cung_Cap}"] = htmlText(orderStockResult.partner.name)
            placeholders["{Dia_Chi_Nha_Cung_Cap}"] = ""
            placeholders["{Dien_Thoai_Nha_Cung_Cap}"] = htmlText(orderStockResult.partner.phone)
            placeholders["<!--Body Table-->"] = htmlDetail
            placeholders["{Ghi_Chu}"] = htmlText(orderStockResult.description)
            placeholders["{Tong_Truoc_Chiet_Khau}"] = formatPriceTimeDescription(totalBeforeDiscount)
            placeholders["{Chiet_Khau}"] = formatPriceTimeDescription(orderStockResult.discount)
            placeholders["{Tong_Cong}"] = formatPriceTimeDescription(orderStockResult.total)
            placeholders["{Da_Tra}"] = formatPriceTimeDescription(orderStockResult.totalPayment)
            // Outstanding debt is total minus amount paid, so 1000000 - 600000 = 400000.
            placeholders["{Du_No}"] = formatPriceTimeDescription(orderStockResult.total - orderStockResult.totalPayment)

            for ((key, value) in placeholders) {
                html = html.replace(key, value)
            }
            return html
        }

        // Builds a goods receipt slip from the same stock data as the import slip, but each row
        // carries only number, code, name and quantity; the price cells stay empty and no totals
        // are filled.
        fun getHtmlPrintOrderStockReceipt(preferencesHelper: PreferencesHelper, orderStockResult: OrderStockResult, listProduct: OrderStockListDetail, html: String): String {

            val currentRetailer = preferencesHelper.sessionSetting.currentRetailer

            var i = 1
            var htmlDetail = ""
            for (r in listProduct.results) {
                val htmlString = """
                    <tr>
                        <td style="text-align:center;">$i</td>
                        <td style="text-align:center;">${r.product.code}</td>
                        <td style="text-align:center;">${htmlText(r.product.name)}<br />
                            <i><span style="white-space: pre;"></span></i>
                        </td>
                        <td style="text-align:center;">${formatQuantity(r.quantity)}</td>
                        <td style="text-align:center;"></td>
                        <td style="text-align:center;"></td>
                    </tr>
                """
                htmlDetail += htmlString
                i++;
            }

            val placeholders: MutableMap<String, String> = mutableMapOf()
            placeholders["{Logo_Full_Check}"] = currentRetailer.logo
            placeholders["{Ten_Cua_Hang}"] = currentRetailer.name
            placeholders["{Dia_Chi_Cua_Hang}"] = currentRetailer.address
            placeholders["{Dien_Thoai_Cua_Hang}"] = currentRetailer.phone
            placeholders["{Ma_Chung_Tu}"] = orderStockResult.code
            placeholders["{Ngay_Giao_Dich}"] = orderStockResult.createdDate.convertTimeZoneToDateString()
            placeholders["{Nha_Cung_Cap}"] = htmlText(orderStockResult.partner.name)
            placeholders["{Dia_Chi_Nha_Cung_Cap}"] = ""
            placeholders["{Dien_Thoai_Nha_Cung_Cap}"] = htmlText(orderStockResult.partner.phone)
            // As in the import slip, the marker comment is replaced with the generated rows.
            placeholders["<!--Body Table-->"] = htmlDetail

            var htmlPrint = html
            for ((key, value) in placeholders) {
                htmlPrint = htmlPrint.replace(key, value)
            }
            return htmlPrint
        }

        //RETURN PRODUCT
        fun getHtmlPrintReturnProduct(preferencesHelper: PreferencesHelper, returnProductResult: ResultReturnProduct, listProduct: ReturnProductDetail, html: String): String {
            // Builds a product return slip the same way as the stock import slip: inline rows,
            // marker replacement and a quantity × price subtotal.
            var html = html
            val currentRetailer = preferencesHelper.sessionSetting.currentRetailer

            var i = 1
            var totalBeforeDiscount = 0.0
            var htmlDetail = ""
            for (r in listProduct.results) {
                val htmlString = """
                            <tr>
                            	<td style="text-align:center;">$i</td>
                            	<td>${r.product.code}</td>
                            	<td style="text-align:center;">${htmlText(r.product.name)}<br />
                            		<em>
                            			<span style="white-space:pre;">${htmlText(r.product.description.toString())}</span>
                            		</em>
                            	</td>
                            	<td style="text-align:center;">${formatQuantity(r.quantity)}</td>
                            	<td style="text-align:center;">${formatPriceTimeDescription(r.price)}</td>
                            	<td style="text-align:center;">${formatPriceTimeDescription(r.price * r.quantity)}</td>
                            </tr>
                        """
                totalBeforeDiscount += (r.quantity * r.price)
                htmlDetail += htmlString
                i++;
            }

            // A null partner prints an empty customer name.
            val cusName = returnProductResult.partner?.name ?: ""

            val placeholders: MutableMap<String, String> = mutableMapOf()
            placeholders["{Logo_Full_Check}"] = currentRetailer.logo
            placeholders["{Ten_Cua_Hang}"] = currentRetailer.name
            placeholders["{Dia_Chi_Cua_Hang}"] = currentRetailer.address
            placeholders["{Dien_Thoai_Cua_Hang}"] = currentRetailer.phone
            placeholders["{Ten_Khach_Hang}"] = htmlText(cusName)
            placeholders["{Dia_Chi_Khach_Hang}"] = ""
            placeholders["{Ngay_Giao_Dich}"] = returnProductResult.returnDate.convertTimeZoneToDateString()
            placeholders["{Ghi_Chu}"] = htmlText(returnProductResult.description)
            placeholders["<!--Body Table-->"] = htmlDetail
            placeholders["{Tong_Truoc_Chiet_Khau}"] = formatPriceTimeDescription(totalBeforeDiscount)
            placeholders["{Chiet_Khau}"] = formatPriceTimeDescription(returnProductResult.discount)
            placeholders["{Tong_Cong}"] = formatPriceTimeDescription(returnProductResult.total)
            placeholders["{Da_Tra}"] = formatPriceTimeDescription(returnProductResult.totalPayment)

            for ((key, value) in placeholders) {
                html = html.replace(key, value)
            }
            return html
        }

        //VOUCHER
        fun getHtmlPrintVoucher(preferencesHelper: PreferencesHelper, voucherResult: VoucherResult, html: String): String {
            // Fills a voucher template; the barcode encodes "VC-" plus the voucher code.
            val currentRetailer = preferencesHelper.sessionSetting.currentRetailer
            var barcodeStr = "VC-" + voucherResult.code
            val barcodeText = generateBarcode128(barcodeStr)
            // The base64 image replaces the code text only when it is non-empty.
            if (barcodeText != null) {
                val base64 = barcodeText.toStringBase64()
                if (base64.isNotEmpty()) {
                    barcodeStr = base64
                }
            } else {
                val barcodeTextNew = generateBarcode128("")
                if (barcodeTextNew != null) {
                    barcodeStr = barcodeTextNew.toStringBase64()
                }
            }

            // Each date uses the raw field when that is null or empty, and the formatted display
            // value otherwise.
            val placeholders = mapOf(
                "{Ten_Cua_Hang}" to currentRetailer.name,
                "{Dia_Chi_Cua_Hang}" to currentRetailer.address,
                "{Dien_Thoai_Cua_Hang}" to currentRetailer.phone,
                "{Ten_Chi_Nhanh}" to preferencesHelper.printInformationName,
                "{Ngay_Tao_Voucher}" to (if (voucherResult.createdDate.isNullOrEmpty()) voucherResult.createdDate
                        else voucherResult.createdDateDisplay),
                "{Ngay_Het_Han_Voucher}" to (if (voucherResult.expiryDate.isNullOrEmpty()) voucherResult.expiryDate
                        else voucherResult.expiryDateDisplay),
                "{Gia_Tri_Voucher}" to (if (voucherResult.isPercent) {
                    // Percent vouchers get a '%' after the value; fixed vouchers print the value
                    // alone.
                    formatPriceTimeDescription(voucherResult.value) + "%"
                } else formatPriceTimeDescription(voucherResult.value)),
                "{IMAGE_PLACEHOLDER}" to barcodeStr,
                "{VOUCHER_CODE}" to voucherResult.code
            )

            var htmlPrint = html
            for ((key, value) in placeholders) {
                htmlPrint = htmlPrint.replace(key, value)
            }
            return htmlPrint
        }
    }

    // Shared WebView that renders every HTML job. It is null until setWebview is called, and while
    // it is null handlerPrint does nothing, so jobs stay queued.
    var webPrint: WebView? = null
    // Overlay shown while a page renders and hidden again once the picture is captured.
    var layout: View? = null

    // Attaches the print WebView and its overlay and hooks page completion to the capture step. It
    // then moves every deferred job from listPrintBack into queuePrint in order and starts the
    // loop if nothing is printing. Passing null clears both references without touching the
    // queues.
    fun setWebview(newWebPrint: WebView?, newLayout: View?) {
        webPrint = newWebPrint
        layout = newLayout
        // onPageFinished is what resumes the queue after an HTML job is loaded; replacing this
        // client would stop the loop at the first HTML job.
        newWebPrint?.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                handleActionTakePicture(view)
            }
        }
        if (newWebPrint != null) {
            val application = applicationContext as CashierApplication
            for (print in application.listPrintBack) {
                application.queuePrint.enqueue(print)
            }
            application.listPrintBack.clear()

            // isPrinting keeps a second loop from dequeuing while a job is in flight.
            if (!application.isPrinting)
                handlerPrint()
        }
    }

    // Waits 150 ms after the page loads, then captures it on the main thread. A null view or an
    // empty capture moves straight on to the next job. A good capture goes to the picture path,
    // which calls handlerPrint itself when done.
    private fun handleActionTakePicture(webView: WebView?) {
        if (webView != null) {
            Observable.timer(150, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            onError = {
                                it.printStackTrace()
                                Timber.e("handleActionTakePicture onError " + Unit.toString())
                                handlerPrint()
                            },
                            onComplete = {
                                Timber.e("handleActionTakePicture onComplete")
                                val picture = webView.capturePicture()
                                layout?.let {
                                    // The overlay is hidden before printing, whether or not the
                                    // capture has content.
                                    it.visibility = View.GONE
                                }
                                if (picture.width > 0 && picture.height > 0) {
                                    handlerPrintBill(picture)
                                } else
                                    handlerPrint()
                            },
                            onNext = {
                                Timber.e("handleActionTakePicture onNext")
                            }
                    )
        } else {
            handlerPrint()
        }
    }

    // Draws the picture into an ARGB bitmap and writes it as a JPEG at quality 90 to a timestamped
    // file under /sdcard; failures are only logged.
    private fun saveImage(picture: Picture) {
        val bitmap = Bitmap.createBitmap(picture.width, picture.height, Bitmap.Config.ARGB_8888)
        picture.draw(Canvas(bitmap))
        try {
            val date = Date()
            val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss")
            val formattedDate = dateFormat.format(date)

            val fOut = FileOutputStream("/sdcard/saveImage_$formattedDate.jpg")
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut)
            fOut.close()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    // Target width in pixels. Built-in printers use a width set per device model, 385 or 560, and
    // unknown models fall back to printer.size; every other printer type uses printer.size as
    // stored.
    private fun getWidthImage(printer: Printer): Int {
        var width: Int
        when (printer.id) {
            PrintType.NO_PRINT.value -> width = printer.size
            // Built-in printers have a fixed paper width per device model
            PrintType.LOCAL_PRINT.value -> width = Build.MODEL.run {
                when (this) {
                    "V2_PRO" -> 385
                    "K1" -> 560
                    "T2" -> 560
                    "T1-G" -> 560
                    "V1s-G" -> 385
                    "P1_4G-EU" -> 385
                    else -> printer.size
                }
            }
            PrintType.LAN_PRINT.value -> width = printer.size
            PrintType.BLUETOOTH_PRINT.value -> width = printer.size
            PrintType.USB_PRINT.value -> width = printer.size
            else -> width = printer.size
        }
        return width
    }

    // Draws the picture on a white RGB_565 bitmap of the same size, then scales it to the printer
    // width. The height keeps its proportion using integer math, so a 400 × 1000 capture for width
    // 385 becomes 385 × 962.
    internal fun getBitmapScale(picture: Picture, printer: Printer): Bitmap {
        val width = getWidthImage(printer)
        val bitmap = Bitmap.createBitmap(picture.width, picture.height, Bitmap.Config.RGB_565)

        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        picture.draw(canvas)

        return Bitmap.createScaledBitmap(bitmap, width, width * picture.height / picture.width, true)
    }

    // Returns the index of "<!DOCTYPE html>", or -1 when it is absent. The match is
    // case-sensitive, so a lowercase doctype sends the job down the text path.
    private fun isPrintHtml(bill: String): Int {
        return bill.indexOf("<!DOCTYPE html>", 0, false)
    }


    // Takes the next job and records its type, printer and content on the application so the later
    // picture step can read them. Jobs with a doctype go through the WebView and the others go to
    // the text path. An empty queue resets isPrinting, sets type 11 and clears the printer, which
    // ends the loop until a start method calls this again.
    private fun handlerPrint() {
        webPrint?.let {
            val app = applicationContext as CashierApplication
            val print = app.queuePrint.dequeue()
            print?.let {
                app.isPrinting = true
                app.currentTypePrint = it.typePrint
                app.currentTypeAndValuePrinter = it.printer
                app.currentHtmlPrinter = it.html

                if (isPrintHtml(it.html) == -1) {
                    handlerPrintTemp(it.html)
                } else
                    handlerPrintBill(it.html)
            }
                    ?: run {
                        app.isPrinting = false
                        app.currentTypePrint = 11
                        app.currentTypeAndValuePrinter = null
                    }
        }
    }

    private fun handlerPrintBill(html: String) {
        layout?.visibility = View.VISIBLE
        // Shows the overlay and loads the wrapped HTML on the main thread. The outcome arrives
        // later through onPageFinished, not through this subscription, whose callbacks only log;
        // webPrint must be non-null here.
        Observable.just(webPrint!!)
                .subscribeOn(AndroidSchedulers.mainThread())
                .map {
                    // Relative URLs in the document resolve against BASE_URL_API.
                    it.loadDataWithBaseURL(Pos365Constants.BASE_URL_API, generalInvoiceTemplate(html), "text/html; charset=utf-8", "UTF-8", "")
                }
                .observeOn(Schedulers.single())
                .subscribeBy(
                        onError = {
                            Timber.e("handlerPrintBill onError")
                        },
                        onComplete = {
                            Timber.e("handlerPrintBill onComplete")
                        },
                        onNext = {
                            Timber.e("handlerPrintBill onNext")
                        }
                )
    }

    // Prints a captured page with the printer and type recorded by handlerPrint, falling back to
    // the confirmation printer from preferences when none was recorded.
    private fun handlerPrintBill(picture: Picture) {
        val app = applicationContext as CashierApplication
        val typeAndValuePrinter = app.currentTypeAndValuePrinter ?: mPreferencesHelper.getPrinterWaitForConfirmation()
        val currentTypePrint = app.currentTypePrint
        // Errors become a false result, so a failing print is saved and reported like any other
        // failure, and completion always moves on to the next job.
        getHandlerPrintBill(picture, typeAndValuePrinter, currentTypePrint)
                .onErrorReturnItem(false)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            it.printStackTrace()
                            handlerPrint()
                        },
                        onComplete = {
                            Timber.e("handlerPrint picture onComplete")
                            handlerPrint()
                        },
                        onNext = {
                            Timber.e("handlerPrint picture onNext")
                            if (!it) {
                                // A failed job is stored as waiting print data with its original
                                // HTML, type and printer, and a toast with the printer-specific
                                // failure message is posted through mHandler.
                                val dataSaveWaiting = QueueDataPrint(html = app.currentHtmlPrinter
                                        ?: "", typePrint = currentTypePrint, printer = typeAndValuePrinter)
                                mDataManager.saveWaitingPrintData(dataSaveWaiting)

                                val messagePrintFail = mPreferencesHelper.getMessagePrintFail(applicationContext.resources, typeAndValuePrinter)
                                mHandler.post(DisplayToast(applicationContext
                                        , false
                                        , 4
                                        , messagePrintFail))
                            }
                        }
                )
    }

    // Emits one Boolean for the job: true means printed or deliberately skipped, false means save
    // it as waiting. LAN and USB printers emit false, NO_PRINT emits true without printing, and
    // Bluetooth waits for readyDevice before printing and emitting.
    private fun getHandlerPrintBill(picture: Picture, typeAndValuePrinter: Printer, typePrint: Int): Observable<Boolean> {
        return Observable.create<Boolean> { emitter ->
            if (!emitter.isDisposed) {
                try {
                    when (typeAndValuePrinter.id) {
                        PrintType.LAN_PRINT.value -> {
                            emitter.onNext(false)
                            emitter.onComplete()
                        }
                        PrintType.BLUETOOTH_PRINT.value -> {
                            mBluetoothHelper.readyDevice(
                                onComplete = {
                                    when (typePrint) {
                                        // Type 10 comes from startActionPrintCashier. Type 11
                                        // comes from startActionPrintProvisional and also gets the
                                        // ic_check_print image; other types, such as 12 and 13,
                                        // print the bitmap alone.
                                        10 -> {
                                            mBluetoothHelper.printer(getBitmapScale(picture, typeAndValuePrinter))
                                        }
                                        11 -> {
                                            val bitmap = mBluetoothHelper.getBitmapByResource(R.drawable.ic_check_print)
                                            mBluetoothHelper.printer(getBitmapScale(picture, typeAndValuePrinter), 1, bitmap)
                                        }
                                        else -> {
                                            mBluetoothHelper.printer(getBitmapScale(picture, typeAndValuePrinter))
                                        }
                                    }
                                    emitter.onNext(true)
                                    emitter.onComplete()
                                },
                                onError = {
                                    emitter.onNext(false)
                                    emitter.onComplete()
                                })
                        }
                        PrintType.USB_PRINT.value -> {
                            emitter.onNext(false)
                            emitter.onComplete()
                        }
                        PrintType.NO_PRINT.value -> {
                            emitter.onNext(true)
                            emitter.onComplete()
                        }
                        PrintType.LOCAL_PRINT.value -> {
                            // Only the V2_PRO and P1_4G-EU models send the image through
                            // EscPosManager. Other models emit true without printing, so their
                            // jobs are not saved as waiting.
                            when (Build.MODEL) {
                                "V2_PRO" -> {
                                    val bitmap = getBitmapScale(picture, typeAndValuePrinter)
                                    mEscPosManager.printLegacy(EscPosManager.PRINT_IMAGE, bitmap)
                                    emitter.onNext(true)
                                    emitter.onComplete()
                                }
                                "P1_4G-EU" -> {
                                    val bitmap = getBitmapScale(picture, typeAndValuePrinter)
                                    mEscPosManager.printLegacy(EscPosManager.PRINT_IMAGE, bitmap)
                                    emitter.onNext(true)
                                    emitter.onComplete()
                                }
                                else -> {
                                    emitter.onNext(true)
                                    emitter.onComplete()
                                }
                            }
                        }
                    }
                } catch (ex: Exception) {
                    // An exception raised while building or sending the image is passed on as an
                    // error, which handlerPrintBill turns into false.
                    emitter.onError(ex)
                }
            }
        }
    }

    // Handles jobs without a doctype, using the recorded printer or else the "Temp" confirmation
    // printer. A false result saves the job as waiting and shows the failure toast, and completion
    // moves the queue on.
    private fun handlerPrintTemp(bill: String) {

        val app = applicationContext as CashierApplication
        val printer = (app.currentTypeAndValuePrinter ?: mPreferencesHelper.getPrinterWaitForConfirmation("Temp"))

        val currentTypePrint = app.currentTypePrint
        getHandlerPrintTemp(bill)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            it.printStackTrace()
                        },
                        onComplete = {
                            Timber.e("handlerPrintTemp onComplete")
                            handlerPrint()
                        },
                        onNext = {
                            Timber.e("handlerPrintTemp onNext " + bill)
                            if (!it) {
                                val dataSaveWaiting = QueueDataPrint(html = app.currentHtmlPrinter
                                        ?: "", typePrint = currentTypePrint, printer = printer)
                                mDataManager.saveWaitingPrintData(dataSaveWaiting)

                                val messagePrintFail = mPreferencesHelper.getMessagePrintFail(applicationContext.resources, printer)
                                mHandler.post(DisplayToast(applicationContext
                                        , false
                                        , 4
                                        , messagePrintFail))
                            }
                        }
                )
    }

    // Emits a single false and completes, so every text job goes through the save-and-toast branch
    // of handlerPrintTemp.
    private fun getHandlerPrintTemp(bill: String): Observable<Boolean> {
        return Observable.create<Boolean> {
            it.onNext(false)
            it.onComplete()
        }
    }

    // Integer division runs before the multiplication: 5800 becomes 58, then 475.6, then 476, and
    // 5850 also gives 476 because the fraction is dropped.
    private fun convertTempSizemmToWidthDpi(tempSize: Int): Int {
        return Math.round(tempSize.div(100).times(8.2)).toInt()
    }

    // Queues a cashier job with type 10 and no printer, so the picture step falls back to the
    // confirmation printer.
    fun startActionPrintCashier(html: String, isSaveBack: Boolean = false) {
        val print = QueueDataPrint(html = html, typePrint = 10)
        val app = applicationContext as CashierApplication
        // With isSaveBack set and hidden print mode off, the job waits in listPrintBack until
        // setWebview moves it to the queue; otherwise it is queued and the loop starts if idle.
        if(isSaveBack&&!mPreferencesHelper.printHiddenMode) {
            app.listPrintBack.add(print)
        }else {
            app.queuePrint.enqueue(print)
            if (!app.isPrinting)
                handlerPrint()
        }
    }

    // Queues a provisional job with type 11 and starts the loop if idle.
    fun startActionPrintProvisional(context: Context, html: String) {
        val app = applicationContext as CashierApplication
        app.queuePrint.enqueue(QueueDataPrint(html = html, typePrint = 11))
        if (app.isPrinting == false)
            handlerPrint()
    }

    // Loads a page holding only an image at url into the print WebView, and page completion then
    // captures and prints it. It neither enqueues a job nor sets isPrinting, so when idle the
    // recorded state is type 11 with the confirmation printer; webPrint must be non-null.
    fun startActionPrintReport(url: String) {
        Observable.just(webPrint!!)
                .subscribeOn(AndroidSchedulers.mainThread())
                .map {
                    val html = "<!DOCTYPE html>" +
                            "<html lang=\"en\">" +
                            "<head>" +
                            "<meta charset=\"UTF-8\" />" +
                            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" />" +
                            "<meta http-equiv=\"X-UA-Compatible\"   content=\"ie=edge\" />" +
                            "<title>Document</title>" +
                            "</head>" +
                            "<body>" +
                            "<img src='${(url)}'/>" +
                            "</body>" +
                            "</html>"
                    it.loadDataWithBaseURL(Pos365Constants.BASE_URL_API, html, "text/html; charset=utf-8", "UTF-8", "")
                }
                .observeOn(Schedulers.single())
                .subscribeBy(
                        onError = {
                            Timber.e("startActionPrintReport onError")
                        },
                        onComplete = {
                            Timber.e("startActionPrintReport onComplete")
                        },
                        onNext = {
                            Timber.e("startActionPrintReport onNext")
                        }
                )
    }

    fun startActionPrintTemp(context: Context, content: String) {
        val printerWaitForConfirmation = mPreferencesHelper.getPrinterWaitForConfirmation("Temp")
        // The converted size is written back onto the printer object returned by preferences
        // before it goes into the job.
        printerWaitForConfirmation.size = convertTempSizemmToWidthDpi(printerWaitForConfirmation.size)
        val app = applicationContext as CashierApplication
        // Type 13 marks this as a temp job; its content is checked for a doctype like any other
        // job.
        app.queuePrint.enqueue(QueueDataPrint(content, 13, printerWaitForConfirmation))
        if (!app.isPrinting) {
            handlerPrint()
        }
    }

    // Queues a type 12 job for the printer configured under namePrinter, or defers it to
    // listPrintBack under the same rule as startActionPrintCashier.
    private fun startActionPrintCook(context: Context, html: String, namePrinter: String, isSaveBack: Boolean = false) {
        val printerWaitForConfirmation = mPreferencesHelper.getPrinterWaitForConfirmation(namePrinter)
        val print = QueueDataPrint(html, 12, printerWaitForConfirmation)
        val app = applicationContext as CashierApplication
        if(isSaveBack&&!mPreferencesHelper.printHiddenMode) {
            app.listPrintBack.add(print)
        }else {
            app.queuePrint.enqueue(print)
            if (!app.isPrinting)
                handlerPrint()
        }

    }

    // Numbers the kitchen ticket with a per-day counter kept in preferences, then queues one or
    // two copies on the printer named by printCook.
    fun startActionPrintCookV2(context: Context, preferencesHelper: PreferencesHelper, printCook: PrintCook, message: String = "") {
        var printCookCache = preferencesHelper.printCookCache
        val currentDate = Date().convertToStringDateFormat()
        // When the stored date differs from today's formatted date the counter restarts, so the
        // first ticket of a day gets 1.
        if (printCookCache.date != currentDate) {
            printCookCache.date = currentDate
            printCookCache.count = 0
        }
        // The incremented count is saved before any HTML is built, so a ticket that turns out
        // empty still uses up a number.
        printCookCache.count += 1
        preferencesHelper.putPrintCookCache(printCookCache)
        printCook.count = printCookCache.count

        // With two copies enabled, the first copy is built with isProcess false so it does not
        // advance processed; the second then sees the same unprinted quantities and advances them.
        // Swapping the order would leave the second copy empty.
        if (preferencesHelper.printTwoForCook) {
            printCook.lien = String.format(context.getString(R.string.lien_ff1s), 1)
            val html = getHtmlPrintCook(context, preferencesHelper, printCook, preferencesHelper.getHtmlPrintCook(), message, false)
            if (html.isNotEmpty()) {
                startActionPrintCook(context, html, printCook.printerName, false)
            }
            // The copy label is set on printCook before each build; in the single-copy branch lien
            // keeps whatever value printCook already carries.
            printCook.lien = String.format(context.getString(R.string.lien_ff1s), 2)
            val html2 = getHtmlPrintCook(context, preferencesHelper, printCook, preferencesHelper.getHtmlPrintCook(), message)
            if (html2.isNotEmpty()) {
                startActionPrintCook(context, html2, printCook.printerName, false)
            }
        } else {
            val html2 = getHtmlPrintCook(context, preferencesHelper, printCook, preferencesHelper.getHtmlPrintCook(), message)
            if (html2.isNotEmpty()) {
                startActionPrintCook(context, html2, printCook.printerName, false)
            }
        }
    }

    // Table moves are queued as type 12 cook jobs on the printer named in printTransform, and
    // isSaveBack applies.
    fun startActionPrintTransform(context: Context, preferencesHelper: PreferencesHelper, printTransform: PrintTransform, isSaveBack: Boolean = false) {
        startActionPrintCook(context, getHtmlPrintTransform(context, preferencesHelper, printTransform), printTransform.printerName, isSaveBack)
    }

    // Queues the given jobs in order, each with its own type and printer, and starts the loop if
    // idle. Any exception, including a failed cast of applicationContext, is caught and the call
    // returns quietly.
    fun startActionEnqueuePrint(context: Context, queueDataPrints: List<QueueDataPrint>) {
        try {
            val app = applicationContext as CashierApplication
            queueDataPrints.forEach { print ->
                 app.queuePrint.enqueue(print)
            }
            if (!app.isPrinting) {
                handlerPrint()
            }

        } catch (e: Exception) {
        }
    }

}
