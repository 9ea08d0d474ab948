/*
 * Lets the user pick a city from the fragment's dialog, then stores the chosen position and name
 * on the fragment, shows the name on btnCity and sets the online partner's province.
 */
package vn.lordarel.cashiers.ui.partner.fragment.detail

import android.view.View
import android.widget.Button
import vn.lordarel.cashiers.R
import vn.lordarel.cashiers.util.extension.convertUTF8ToLatin

internal class CityClickListener(private val fragment: PartnerDetailFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.showDialogCity(fragment.defaultCity) { city, position ->
            fragment.defaultCity = position
            // Position 0 clears the button text, so that entry works as "no city".
            fragment.view!!.findViewById<Button>(R.id.btnCity).text = if (position > 0) city else null
            fragment.cityChoose = city
            // Position 4 maps to the fixed HAIPHONG. Any other positive position uses the city
            // name converted to Latin and upper-cased. Position 0 clears the province.
            fragment.presenter.partnerOnline?.province = if (position == 4) {
                "HAIPHONG"
            } else if (position > 0) {
                city.convertUTF8ToLatin().toUpperCase()
            } else {
                null
            }
        }
    }
}
