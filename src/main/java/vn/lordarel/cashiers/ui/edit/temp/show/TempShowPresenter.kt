/*
 * Renders and saves a label (temp) print template for an editing screen, using a fixed sample
 * product. setTempDimension reads the stored label size, and the view is sized from it.
 * getDataPrintDemo loads the sample product, then passes the presenter's content field to
 * transformTemp, which picks an HTML or an older-format renderer and pushes the result to the
 * view. saveFormatTemp sends the template to the server when online and always ends by asking the
 * view to save it locally. printTest sends the same sample data with content to the print service,
 * so content should be set and getDataPrintDemo run first.
 */
package vn.lordarel.cashiers.ui.edit.temp.show

import android.content.Context

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

import kotlin.math.floor

import timber.log.Timber

import vn.lordarel.cashiers.CashierApplication
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.local.PreferencesHelper
import vn.lordarel.cashiers.data.model.JsonContent
import vn.lordarel.cashiers.data.model.PrintTemplateTemp
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.data.model.TempPrint
import vn.lordarel.cashiers.print.EscPosManager
import vn.lordarel.cashiers.ui.edit.temp.TempActivity
import vn.lordarel.cashiers.util.extension.convertTextNumberToInt
import vn.lordarel.cashierspos365.injection.ApplicationContext
import vn.lordarel.cashierspos365.injection.ConfigPersistent

@ConfigPersistent
class TempShowPresenter  @Inject constructor(
    private val dataManager: DataManager,
    private var escPosManager: EscPosManager,
    private val preferencesHelper: PreferencesHelper,
    @ApplicationContext private val context: Context
): TempShowContract.Presenter() {

    /**
     * Label height in millimetres, taken from the last two digits of the stored size.
     */
    var heightTemp:Int = 0
    var widthTemp:Int = 0
    var widthWeb:Int = 0
    /**
     * Current template text; getDataPrintDemo and printTest read this field rather than taking a
     * parameter.
     */
    var content:String = ""
    /**
     * Starts as a default Product and is replaced by the sample product once getDataPrintDemo
     * emits.
     */
    private var mProduct: Product = Product()
    private val mDisposables by lazy { CompositeDisposable() }
    override fun setTempDimension(){
        val temp = preferencesHelper.printerSetting.getTemp()
        // The size packs both sides into one Int, for example 5030 gives width 50 and height 30.
        widthTemp = temp.getSize()/100        /*widthTemp in mm*/
        heightTemp = temp.getSize()%100        /*heightTemp in mm*/
        // params.first is used as the pixels-per-millimetre factor for both sides, and
        // params.second feeds the scale.
        val params = escPosManager.setTempSize()/*set Temp in mm *//*mm to pixel*/
        /*count width screen*/
        val width = widthTemp*params.first.toInt()
        /*count height image*/
        val height = heightTemp*params.first.toInt()
        val scale = floor(widthTemp*heightTemp /(params.second*3.5)*10)/5
        view.showTempSizeDefault(width, height, scale)
    }
    /**
     * Clearing the pending subscriptions stops their callbacks from reaching a detached view.
     */
    override fun detachView() {
        super.detachView()
        mDisposables.clear()
    }
    override fun saveFormatTemp(content:String){
        // The local save runs after the server push ends; a failed push warns as offline does.
        if((context.applicationContext as CashierApplication).isOnline()){
            // The work runs on the io scheduler, and results are delivered on the main thread,
            // where the view is touched.
            mDisposables.add(
                dataManager.pushPrintFormatTemp(PrintTemplateTemp(TempPrint(0,preferencesHelper.getCurrentRetailer().id,preferencesHelper.getCurrentBranchId(),DataManager.PRINT_TEMPLATE_TEMP,content,1,null)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = {
                        Timber.e("saveFormatTemp onError "+it.message)
                        view.getParent().showMessageCheckInternet()
                        view.saveOffline()
                    },
                    onComplete = {
                        Timber.e("saveFormatTemp online onComplete")
                        view.saveOffline()
                    }
                )
            )
        }else{
            view.getParent().showMessageCheckInternet()
            view.saveOffline()
        }
    }
    /**
     * Renders only after the sample product arrives, so the preview always shows that product and
     * not the default one.
     */
    override fun getDataPrintDemo(activity: TempActivity){
        mDisposables.add(
            getProductTest()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    Timber.e("getDataPrintDemo onError "+it.message)
                },
                onComplete = {
                    Timber.e("getDataPrintDemo onComplete")
                },
                onNext = {product->
                    Timber.e("getDataPrintDemo onNext $product")
                    mProduct = product
                    transformTemp(content)
                }
            )
        )
    }
    override fun transformTemp(content: String){
        // Any text containing the doctype marker is treated as HTML, and everything else goes to
        // the older renderer.
        if(content.indexOf("<!DOCTYPE html>") != -1){
            transformTempHtml(content)
        }else{
            transformTempOld(content)
        }
    }
    private fun transformTempHtml(html: String){
        // Disposing earlier subscriptions first means a slower earlier render cannot overwrite the
        // view after this one.
        mDisposables.clear()
        mProduct.labelPrinted = 0.0
        // Starts from the last applied width, so a template without a usable width keeps the
        // current size.
        var width = widthWeb
        mDisposables.add(
            Observable.just(html)
                .map {
                    /*read the template width declared as "width: ... mm"*/
                    val index = html.substringAfter("width:")
                    // For a template with "width: 58mm", substringAfter gives " 58mm…", this gives
                    // " 58 ", and trimming gives 58.
                    val param = index.substringBefore("mm")
                    val paramNumber = convertTextNumberToInt(param.trim())
                    // A result of 0 is treated as no declared width, and width stays as it was.
                    if( paramNumber != 0){
                        width = paramNumber
                    }
                }
                .map {
                    // The first map's result is discarded, and this step builds the preview from
                    // the captured html together with the fixed sample order data.
                    val jsonContent = JsonContent(0,0,0.0,0.0,0.0,0.0,0.0, listOf(mProduct),0,content = "Bàn1 T1")
                    escPosManager.getTempContent(jsonContent,
                        mProduct,
                        "MHD001",
                        null,
                        "1",
                        "1",
                        html
                    )
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = {
                        Timber.e("transformTempHtml onError "+it.message)
                    },
                    onComplete = {
                        Timber.e("transformTempHtml onComplete")
                    },
                    onNext = {html->
                        Timber.e("transformTempHtml onNext")
                        if(width!=widthWeb){
                            // The view is resized only when the declared width changes; with
                            // widthTemp 50 and width 58, it gets 2900 for the width.
                            widthWeb = width
                            view.setTempSize(widthTemp*width,heightTemp*width)
                        }
                        view.showTempHtml(html)
                    }
                )
        )
    }
    private fun transformTempOld(newContent: String) {
        mDisposables.clear()
        // Old-format output is added to the view, so earlier elements are removed before the new
        // render arrives.
        view.clearAllview()
        // Reset before each render so every preview starts from the same sample state.
        mProduct.labelPrinted = 0.0
        mDisposables.add(
            escPosManager.getTempObject(JsonContent(0,0,0.0,0.0,0.0,0.0,0.0,
                listOf(mProduct),0,content = "Bàn1 T1"),
                mCode = "MHD001",mDate = "",content = newContent)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = {
                        Timber.e("transformTempOld onError "+it.message)
                    },
                    onComplete = {
                        Timber.e("transformTempOld onComplete")
                    },
                    onNext = {
                        Timber.e("transformTempOld onNext $newContent")
                        view.showTempOld(it)
                    }
                )
        )
    }
    private
    /**
     * Emits one hard-coded product with a price, config price, toppings text and category, so
     * templates can be previewed without real order data.
     */
    fun getProductTest():Observable<Product>{
        return Observable.just(Product(name = "TRÀ SỮA CHÂN TRÂU ĐƯỜNG ĐEN ĐÁ", price = 35000.0, priceConfig = "15000.0",
            topping = "- thêm đường = 5.000; " +
            "\n - thêm kem = 5.000",
            category = "Cốc", quantity = 1.0))
    }
    fun printTest(){
        // Reset here as in the renderers, so each test print uses the same sample state.
        mProduct.labelPrinted = 0.0
        val content = JsonContent(0,0,0.0,0.0,0.0,0.0,0.0,
            listOf(mProduct),0,null,content = "Bàn1 T1")
        // The callback passes the prepared print result to the view's print service, which starts
        // the print job with the application context.
        escPosManager.printTemp(content,mCode = "MHD001",mDate = "", fullContent = this.content){it ->
            this.view.getPrintServ().startActionPrintTemp(context,it)
        }
    }
}
