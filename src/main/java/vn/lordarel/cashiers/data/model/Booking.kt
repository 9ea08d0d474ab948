/*
 * Gson-mapped booking with date strings, an optional partner, a guest count, ordered products and
 * separate room id and name lists, marked Java Serializable.
 */
package vn.lordarel.cashiers.data.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every property has a default, so it can be built with no arguments; dates stay unparsed strings
 * and partner stays null when absent.
 */
data class Booking(

	@field:SerializedName("StartDate")
	@Expose
	var startDate: String = "",

	@field:SerializedName("EndDate")
	@Expose
	var endDate: String = "",

	@field:SerializedName("Title")
	@Expose
	var title: String = "",

	@field:SerializedName("Partner")
	@Expose
	var partner: Partner? = null,

	@field:SerializedName("NumberOfGuests")
	@Expose
	var numberOfGuests: Int = 0,

	@field:SerializedName("OrderDetails")
	@Expose
	var orderDetails: List<Product> = listOf(),

	@SerializedName("RoomId")
	@Expose
	var roomId: List<Int> = listOf(),

	@SerializedName("RoomName")
	@Expose
	var roomName: List<String> = listOf()

) : Serializable
