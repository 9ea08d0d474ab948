/*
 * Keeps a label print template in PreferencesHelper and shows it on the view. The template can be
 * replaced from one of two built-in defaults or from a server download. refresh and loadOnline
 * each write the stored template first and then call showTempText, so the view always shows what
 * is stored. Only loadOnline starts a subscription, which lives in mDisposables until detachView
 * clears it.
 */
package vn.lordarel.cashiers.ui.edit.temp.input

import android.content.Context
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import timber.log.Timber
import vn.lordarel.cashiers.CashierApplication
import vn.lordarel.cashiers.data.DataManager
import vn.lordarel.cashiers.data.local.PreferencesHelper
import vn.lordarel.cashiers.data.model.Printer365
import vn.lordarel.cashiers.print.EscPosManager
import vn.lordarel.cashierspos365.injection.ApplicationContext
import vn.lordarel.cashierspos365.injection.ConfigPersistent

@ConfigPersistent
class TempInputPresenter @Inject constructor(
    private val preferencesHelper: PreferencesHelper,
    private val dataManager: DataManager,
    private var escPosManager: EscPosManager,
    @ApplicationContext private val context: Context
) : TempInputContract.Presenter() {
    /**
     * Holds the loadOnline subscription. It is created on first use, so a presenter that never
     * loads online never builds one.
     */
    private val mDisposables: CompositeDisposable by lazy { CompositeDisposable() }
    override fun detachView() {
        super.detachView()
        // clear() disposes pending requests but leaves the container usable, so a reattached view
        // can start loadOnline again. Without it, a late response would call a detached view.
        mDisposables.clear()
    }

    /**
     * Reads the stored value instead of taking a parameter, so it reflects whichever of refresh or
     * loadOnline wrote last.
     */
    override fun showTempText() {
        val tempPrint = preferencesHelper.getTempPrint()
        view.setTextTemp(tempPrint)
    }

    /**
     * Overwrites any stored or downloaded template with a built-in default. True stores the HTML
     * layout; false stores the line-based command script with TEXT and PRINT lines. Brace
     * placeholders such as {Ten_Cua_Hang} are stored unfilled, and both strings keep their
     * trailing newline and spaces.
     */
    override fun refresh(isHtmlModel: Boolean) {
        preferencesHelper.putTempPrint(
            if (isHtmlModel) "<!DOCTYPE html>\n" +
                    "                <html lang=\"en\">\n" +
                    "                  <head>\n" +
                    "                    <meta charset=\"UTF-8\">\n" +
                    "                    <title>Document</title>\n" +
                    "                  </head>\n" +
                    "                  <body style=\"border: 1px solid; border-radius: 20px; width:{Chieu_Rong}mm; height: {Chieu_Cao}mm;\n" +
                    "                   display:flex; flex-direction: column; justify-content: space-around;\">\n" +
                    "                     <div style=\"border-bottom: 1px solid; text-align: center; font-weight: bold; font-size:20px;\">{Ten_Cua_Hang}</div><br>\n" +
                    "                     <div style=\"margin-left:3mm; text-align: left;font-size:24px;font-weight: bold;\">{Ten_Thuc_Don}</div>\n" +
                    "                     <div style=\"margin-left:3mm; text-align: left;font-size:20px; white-space: pre-wrap;\">{Ghi_Chu_Thuc_Don}</div>\n" +
                    "                     <div style=\"margin-left:3mm; text-align: center;font-size:22px;font-weight: bold;border-top: 1px dashed;\">{Tong_Cong} - {Ten_Phong_Ban}</div><br>\n" +
                    "                     <div style=\"margin-right:3mm; text-align: right;font-size:20px;\">({STT_Tem}/{Tong_So_Tem}) - Time {Gio_Hien_Tai}</div>\n" +
                    "                  </body>\n" +
                    "                </html>\n" +
                    "        " else "COUNTRY 061\n" +
                    "DIRECTION 1\n" +
                    "REFERENCE 10,0\n" +
                    "CLS\n" +
                    "TEXT 10,10,\"{Text_Size}\",0,1,1,\"{Ten_Cua_Hang}\"\n" +
                    "TEXT 0,25,\"{Text_Size}\",0,1,1,\"------------------------------\"\n" +
                    "TEXT 10,45,\"{Text_Size}\",0,1,1,\"{Product_Name}\"\n" +
                    "TEXT 10,70,\"{Text_Size}\",0,1,1,\"{Product_Name_Downline}\"\n" +
                    "TEXT 10,95,\"1\",0,1,1,\"{Product_Topping}\"\n" +
                    "TEXT 10,{Height_FOOTER_60},\"{Text_Size}\",0,1,1,\"{Product_Price}[{Table_Infor}] {Card_Number}\"\n" +
                    "TEXT 10,{Height_FOOTER_35},\"1\",0,1,1,\"[{Number_Invoice}]          Time: {Current_Time}\"\n" +
                    "PRINT 1,1\n" +
                    "CLS\n" +
                    "END\n" +
                    "        "
        )
        // Runs after the write, so the view shows the default just stored.
        showTempText()
    }

    override fun loadOnline() {
        // When offline, no request is made and the stored template stays as it is.
        if ((context.applicationContext as CashierApplication).isOnline()) {
            view.displayProgressDialog(true)
            // subscribeOn(io) runs the network call off the main thread. observeOn(main) delivers
            // the callbacks on the UI thread, where they touch the view.
            val observable = dataManager
                .getPrintFormatTemp()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
            // onNext only stores each emitted template, and onComplete shows it. On error the
            // progress dialog closes but the text is not refreshed, although anything onNext
            // stored before the error stays in preferences.
            mDisposables.add(observable.subscribeBy(
                onError = {
                    it.printStackTrace()
                    Timber.e("loadOnline onError ${Unit}")
                    view.displayProgressDialog(false)
                },
                onComplete = {
                    Timber.e("loadOnline onComplete")
                    showTempText()
                    view.displayProgressDialog(false)
                },
                onNext = { temp ->
                    Timber.e("loadOnline onNext")
                    if (temp.content.isNullOrEmpty()) {
                        val tempShow =
                            "<!DOCTYPE html>\n" +
                                    "                <html lang=\"en\">\n" +
                                    "                  <head>\n" +
                                    "                    <meta charset=\"UTF-8\">\n" +
                                    "                    <title>Document</title>\n" +
                                    "                  </head>\n" +
                                    "                  <body style=\"border: 1px solid; border-radius: 20px; width:{Chieu_Rong}mm; height: {Chieu_Cao}mm;\n" +
                                    "                   display:flex; flex-direction: column; justify-content: space-around;\">\n" +
                                    "                     <div style=\"border-bottom: 1px solid; text-align: center; font-weight: bold; font-size:20px;\">{Ten_Cua_Hang}</div><br>\n" +
                                    "                     <div style=\"margin-left:3mm; text-align: left;font-size:24px;font-weight: bold;\">{Ten_Thuc_Don}</div>\n" +
                                    "                     <div style=\"margin-left:3mm; text-align: left;font-size:20px; white-space: pre-wrap;\">{Ghi_Chu_Thuc_Don}</div>\n" +
                                    "                     <div style=\"margin-left:3mm; text-align: center;font-size:22px;font-weight: bold;border-top: 1px dashed;\">{Tong_Cong} - {Ten_Phong_Ban}</div><br>\n" +
                                    "                     <div style=\"margin-right:3mm; text-align: right;font-size:20px;\">({STT_Tem}/{Tong_So_Tem}) - Time {Gio_Hien_Tai}</div>\n" +
                                    "                  </body>\n" +
                                    "                </html>\n" +
                                    "        "
                        preferencesHelper.putTempPrint(tempShow)
                    } else {
                        preferencesHelper.putTempPrint(temp.content)
                    }
                }))
        } else {
            view.showMessageCheckInternet()
        }
    }

    /**
     * Returns the printer settings stored in preferences without any network call.
     */
    override fun getPrinterSetting(): Printer365 {
        return preferencesHelper.getPrinterSetting()
    }
}
