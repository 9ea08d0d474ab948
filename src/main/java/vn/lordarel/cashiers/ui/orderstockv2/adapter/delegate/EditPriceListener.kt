/*
 * Takes a price entered for an order stock line, stores it as both the line price and its
 * product's cost, then reports the change through the delegate's editPrice.
 */
package vn.lordarel.cashiers.ui.orderstockv2.adapter.delegate

import vn.lordarel.cashiers.data.model.OrderStockListDetailResult

internal class EditPriceListener(private val result: OrderStockListDetailResult, private val holder: OrderStockDetailDelegate.ViewHolder):
    (Double)-> Unit {

    override fun invoke(layTriGiaKhachNhapChuaAm: Double) {
        result.price = layTriGiaKhachNhapChuaAm
        result.product.cost = layTriGiaKhachNhapChuaAm
        holder.delegate.editPrice(holder.adapterPosition,result)
    }
}
