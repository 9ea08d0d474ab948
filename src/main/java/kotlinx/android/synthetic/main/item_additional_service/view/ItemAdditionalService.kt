/*
 * Shortcuts to the fields of one item_additional_service row, looked up under the receiver View on
 * every read. For rows in a list, call them on each row's own view so that the lookup finds that
 * row's fields and not another's.
 */
package kotlinx.android.synthetic.main.item_additional_service.view

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import vn.lordarel.cashiers.R

/**
 * The views of layout item_additional_service, found under a View.
 */
val View.etName: EditText
    get() = findViewById(R.id.etName)

val View.etValue: EditText
    get() = findViewById(R.id.etValue)

val View.rgType: RadioGroup
    get() = findViewById(R.id.rgType)

val View.radioPercent: RadioButton
    get() = findViewById(R.id.radioPercent)

val View.imgRemove: View
    get() = findViewById(R.id.imgRemove)
