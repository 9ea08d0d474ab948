/*
 * Adapter for combo components. listener adds a ComboMenuDelegate that carries the quantity
 * callback and returns the adapter, so it can be set on the list in one expression. Each call adds
 * one more delegate.
 */
package vn.lordarel.cashiers.ui.edit.combomenu.adapter

import android.app.Activity
import javax.inject.Inject
import vn.lordarel.cashiers.data.model.ComponentsDetail
import vn.lordarel.cashiers.ui.custom.recycle.BaseRecycleAdapter
import vn.lordarel.cashiers.ui.edit.combomenu.adapter.delegate.ComboMenuDelegate

class ComboMenuAdapter @Inject constructor(private val mActivity: Activity) : BaseRecycleAdapter() {
    fun listener(editQuantity: (Int, ComponentsDetail) -> Unit): ComboMenuAdapter {
        delegateManager.addDelegate(ComboMenuDelegate(mActivity, editQuantity))
        return this
    }
}
