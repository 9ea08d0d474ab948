/*
 * Stores the synced catalogue, rooms and orders in SQLite, mostly as Gson JSON in a json column,
 * with a few plain columns kept only for lookups and ordering. A synced list is saved through
 * replaceAll, which empties a table and inserts the new rows in one transaction, so a failure
 * leaves the old rows in place. Reads go through query, which maps each cursor row to an object
 * and closes the cursor. Work done offline waits in separate tables: order changes keyed by
 * row_key, so each order keeps its latest change, and room histories and table changes appended
 * under autoincrement ids, which callers read as a map and delete by id once sent.
 */
package vn.lordarel.cashiers.data.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import javax.inject.Inject
import javax.inject.Singleton
import vn.lordarel.cashiers.data.model.Categorie
import vn.lordarel.cashiers.data.model.JsonContent
import vn.lordarel.cashiers.data.model.PriceList
import vn.lordarel.cashiers.data.model.Product
import vn.lordarel.cashiers.data.model.ProductPromotion
import vn.lordarel.cashiers.data.model.QueueDataPrint
import vn.lordarel.cashiers.data.model.Room
import vn.lordarel.cashiers.data.model.RoomGroup
import vn.lordarel.cashiers.data.model.RoomHistory
import vn.lordarel.cashiers.data.model.ServeChangeTableEntities
import vn.lordarel.cashiers.data.model.ServerEvents
import vn.lordarel.cashierspos365.injection.ApplicationContext

/**
 * What the app keeps on the device: the synced products, rooms and orders (server events), and the
 * orders changed here that still wait to be sent.
 */
@Singleton
class DatabaseHelper @Inject constructor(@ApplicationContext context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    /**
     * One Gson instance writes and reads every json column, so the field names it writes must
     * match what it parses back.
     */
    private val gson = Gson()

    /**
     * The room table has no json column, so getRooms rebuilds a Room from its four columns and
     * nothing else of a Room is stored.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_PRODUCT (id INTEGER PRIMARY KEY, name TEXT, json TEXT, code TEXT)")
        db.execSQL("CREATE TABLE $TABLE_ROOM (id INTEGER PRIMARY KEY, name TEXT, room_group_id INTEGER, product_id INTEGER)")
        db.execSQL("CREATE TABLE $TABLE_SERVER_EVENT (row_key TEXT PRIMARY KEY, room_id INTEGER, json TEXT)")
        db.execSQL("CREATE TABLE $TABLE_OFFLINE_SERVER_EVENT (row_key TEXT PRIMARY KEY, json TEXT)")
        // AUTOINCREMENT ids follow insertion order, which getWaitingPrintData reads back by.
        db.execSQL("CREATE TABLE $TABLE_WAITING_PRINT (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT)")
        // The composite key holds one row per product in each price book.
        db.execSQL("CREATE TABLE $TABLE_PRICE_LIST (price_book_id INTEGER, product_id INTEGER, json TEXT, PRIMARY KEY (price_book_id, product_id))")
        db.execSQL("CREATE TABLE $TABLE_PROMOTION (id INTEGER PRIMARY KEY, json TEXT)")
        db.execSQL("CREATE TABLE $TABLE_OFFLINE_ROOM_HISTORY (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT)")
        db.execSQL("CREATE TABLE $TABLE_ROOM_GROUP (id INTEGER PRIMARY KEY, json TEXT)")
        db.execSQL("CREATE TABLE $TABLE_OFFLINE_CHANGE_TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT)")
        db.execSQL("CREATE TABLE $TABLE_CATEGORY (id INTEGER PRIMARY KEY, json TEXT)")
    }

    /**
     * onCreate runs only when the database file is new, so a schema change needs a higher
     * DATABASE_VERSION and steps here.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * generateSequence calls the lambda until it returns null, which happens when moveToNext is
     * false; a read that returns null would also end the list early. The use block closes the
     * cursor even when read throws, and an empty result gives an empty list.
     */
    private fun <T> query(sql: String, args: Array<String>, read: (Cursor) -> T): List<T> =
        readableDatabase.rawQuery(sql, args).use { cursor ->
            generateSequence { if (cursor.moveToNext()) read(cursor) else null }.toList()
        }

    /**
     * If any step throws, endTransaction runs without setTransactionSuccessful and rolls back,
     * delete included. insert returns -1 instead of throwing on a duplicate id, so with two rows
     * of id 5 only the first is kept.
     */
    private fun replaceAll(table: String, rows: List<ContentValues>) {
        writableDatabase.run {
            beginTransaction()
            try {
                delete(table, null, null)
                rows.forEach { insert(table, null, it) }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * name and code are copied out of the object so that getProductByCode can match on code.
     */
    fun replaceProducts(products: List<Product>) = replaceAll(TABLE_PRODUCT, products.map {
        ContentValues().apply {
            put("id", it.id)
            put("name", it.name)
            put("json", gson.toJson(it))
            put("code", it.code)
        }
    })

    /**
     * The arguments are bound as text and SQLite reads them as numbers; limit 20 with offset 40
     * returns the 41st to 60th products by id.
     */
    fun getProducts(limit: Int, offset: Int): List<Product> =
        query("SELECT json FROM $TABLE_PRODUCT ORDER BY id LIMIT ? OFFSET ?", arrayOf(limit.toString(), offset.toString())) {
            gson.fromJson(it.getString(0), Product::class.java)
        }

    fun replaceRooms(rooms: List<Room>) = replaceAll(TABLE_ROOM, rooms.map {
        ContentValues().apply {
            put("id", it.id)
            put("name", it.name)
            put("room_group_id", it.roomGroupId)
            put("product_id", it.productId)
        }
    })

    /**
     * Rooms of a group (0: every group) whose name holds the filter.
     */
    fun getRooms(groupId: Int, filter: String): List<Room> =
        query(
            "SELECT id, name, room_group_id, product_id FROM $TABLE_ROOM WHERE (CAST(? AS INTEGER) = 0 OR room_group_id = ?) AND name LIKE ? ORDER BY id",
            arrayOf(groupId.toString(), groupId.toString(), "%$filter%")
        ) { Room(it.getInt(0), it.getString(1), it.getInt(2), if (it.isNull(3)) null else it.getInt(3)) }

    /**
     * row_key is the primary key and room_id lets getServerEvents(roomId) filter; the whole order
     * goes into json.
     */
    private fun serverEventValues(serverEvents: ServerEvents) = ContentValues().apply {
        put("row_key", serverEvents.rowKey)
        put("room_id", serverEvents.roomId)
        put("json", gson.toJson(serverEvents))
    }

    /**
     * jsonContent is rebuilt from jsonContentString on every read, so the parsed form always
     * follows the stored string.
     */
    private fun readServerEvents(cursor: Cursor): ServerEvents =
        gson.fromJson(cursor.getString(0), ServerEvents::class.java).apply { jsonContent = JsonContent.fromJson(jsonContentString) }

    /**
     * This empties only the synced orders; changes waiting in the offline table stay.
     */
    fun replaceServerEvents(serverEvents: List<ServerEvents>) =
        replaceAll(TABLE_SERVER_EVENT, serverEvents.map { serverEventValues(it) })

    /**
     * Sorted by room and then row_key, so a room's orders come together.
     */
    fun getServerEvents(): List<ServerEvents> =
        query("SELECT json FROM $TABLE_SERVER_EVENT ORDER BY room_id, row_key", arrayOf()) { readServerEvents(it) }

    /**
     * Saves one order in a transaction; true when it is stored.
     */
    fun updateServerEvent(serverEvents: ServerEvents): Boolean = writableDatabase.run {
        beginTransaction()
        try {
            // CONFLICT_REPLACE overwrites the row with the same row_key; insertWithOnConflict
            // returns -1 when nothing was stored.
            val stored = insertWithOnConflict(TABLE_SERVER_EVENT, null, serverEventValues(serverEvents), SQLiteDatabase.CONFLICT_REPLACE) != -1L
            setTransactionSuccessful()
            stored
        } finally {
            endTransaction()
        }
    }

    /**
     * Keeps the last change of an order that could not be sent.
     */
    fun queueServerEvent(serverEvents: ServerEvents) {
        // Replacing by row_key means two offline changes to one order leave a single row, the
        // later one.
        writableDatabase.insertWithOnConflict(TABLE_OFFLINE_SERVER_EVENT, null, ContentValues().apply {
            put("row_key", serverEvents.rowKey)
            put("json", gson.toJson(serverEvents))
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * No ORDER BY, so the queued orders come back in no fixed order.
     */
    fun getQueuedServerEvents(): List<ServerEvents> =
        query("SELECT json FROM $TABLE_OFFLINE_SERVER_EVENT", arrayOf()) { readServerEvents(it) }

    fun removeQueuedServerEvent(rowKey: String) {
        writableDatabase.delete(TABLE_OFFLINE_SERVER_EVENT, "row_key = ?", arrayOf(rowKey))
    }

    /**
     * COUNT(*) yields exactly one row, so first() always has a value; it is 0 when the queue is
     * empty.
     */
    fun countQueuedServerEvents(): Int =
        query("SELECT COUNT(*) FROM $TABLE_OFFLINE_SERVER_EVENT", arrayOf()) { it.getInt(0) }.first()

    /**
     * Keeps a print job that failed, to be printed again later.
     */
    fun insertWaitingPrintData(data: QueueDataPrint) {
        writableDatabase.insert(TABLE_WAITING_PRINT, null, ContentValues().apply { put("json", gson.toJson(data)) })
    }

    fun getWaitingPrintData(): List<QueueDataPrint> =
        query("SELECT json FROM $TABLE_WAITING_PRINT ORDER BY id", arrayOf()) { gson.fromJson(it.getString(0), QueueDataPrint::class.java) }

    /**
     * Expects the json column as the first column of the query.
     */
    private fun readProduct(cursor: Cursor): Product = gson.fromJson(cursor.getString(0), Product::class.java)

    /**
     * firstOrNull gives null when no product has this id.
     */
    fun getProduct(id: Int): Product? =
        query("SELECT json FROM $TABLE_PRODUCT WHERE id = ?", arrayOf(id.toString())) { readProduct(it) }.firstOrNull()

    /**
     * code is not a key, so if two products share it, either may be returned.
     */
    fun getProductByCode(code: String): Product? =
        query("SELECT json FROM $TABLE_PRODUCT WHERE code = ?", arrayOf(code)) { readProduct(it) }.firstOrNull()

    /** The products that are extras (toppings) of others: those of an extra group. */
    fun getExtraProducts(): List<Product> =
        query("SELECT json FROM $TABLE_PRODUCT ORDER BY id", arrayOf()) { readProduct(it) }.filter { it.extraGroup.isNotBlank() }

    /**
     * Orders of one room only, by row_key.
     */
    fun getServerEvents(roomId: Int): List<ServerEvents> =
        query("SELECT json FROM $TABLE_SERVER_EVENT WHERE room_id = ? ORDER BY row_key", arrayOf(roomId.toString())) { readServerEvents(it) }

    /** Keeps the prices of a price book in place of those stored before. */
    fun replacePriceList(priceBookId: Int, priceList: List<PriceList>) = writableDatabase.run {
        beginTransaction()
        try {
            // Only this price book's rows are removed; other books' prices stay.
            delete(TABLE_PRICE_LIST, "price_book_id = ?", arrayOf(priceBookId.toString()))
            priceList.forEach {
                insert(TABLE_PRICE_LIST, null, ContentValues().apply {
                    put("price_book_id", priceBookId)
                    put("product_id", it.productId)
                    put("json", gson.toJson(it))
                })
            }
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    /** The stored prices of a price book, of one product unless productId is 0. */
    fun getPriceList(priceBookId: Int, productId: Int): List<PriceList> =
        query(
            "SELECT json FROM $TABLE_PRICE_LIST WHERE price_book_id = ? AND (CAST(? AS INTEGER) = 0 OR product_id = ?) ORDER BY product_id",
            arrayOf(priceBookId.toString(), productId.toString(), productId.toString())
        ) { gson.fromJson(it.getString(0), PriceList::class.java) }

    fun replacePromotions(promotions: List<ProductPromotion>) = replaceAll(TABLE_PROMOTION, promotions.map {
        ContentValues().apply {
            put("id", it.id)
            put("json", gson.toJson(it))
        }
    })

    fun replaceCategories(categories: List<Categorie>) = replaceAll(TABLE_CATEGORY, categories.map {
        ContentValues().apply {
            put("id", it.id)
            put("json", gson.toJson(it))
        }
    })

    fun getCategories(): List<Categorie> =
        query("SELECT json FROM $TABLE_CATEGORY ORDER BY id", arrayOf()) { gson.fromJson(it.getString(0), Categorie::class.java) }

    fun getPromotions(): List<ProductPromotion> =
        query("SELECT json FROM $TABLE_PROMOTION ORDER BY id", arrayOf()) { gson.fromJson(it.getString(0), ProductPromotion::class.java) }

    /** Keeps a room history that could not be sent. */
    fun insertOfflineRoomHistory(roomHistory: RoomHistory): Long =
        writableDatabase.insert(TABLE_OFFLINE_ROOM_HISTORY, null, ContentValues().apply { put("json", gson.toJson(roomHistory)) })

    /** The room histories kept on the device, by their row id. */
    fun getOfflineRoomHistories(): Map<Long, RoomHistory> =
        query("SELECT id, json FROM $TABLE_OFFLINE_ROOM_HISTORY ORDER BY id", arrayOf()) {
            // toMap keeps the ORDER BY id order, so the map iterates oldest first.
            it.getLong(0) to gson.fromJson(it.getString(1), RoomHistory::class.java)
        }.toMap()

    fun removeOfflineRoomHistories(ids: Collection<Long>) {
        // Each id is deleted on its own, outside any transaction; an id with no row changes
        // nothing.
        ids.forEach { writableDatabase.delete(TABLE_OFFLINE_ROOM_HISTORY, "id = ?", arrayOf(it.toString())) }
    }

    fun removeServerEvent(rowKey: String) {
        // Unlike deleteServerEvent, this keeps any queued change for the same row_key.
        writableDatabase.delete(TABLE_SERVER_EVENT, "row_key = ?", arrayOf(rowKey))
    }

    private fun roomGroupValues(roomGroup: RoomGroup) = ContentValues().apply {
        put("id", roomGroup.id)
        put("json", gson.toJson(roomGroup))
    }

    fun replaceRoomGroups(roomGroups: List<RoomGroup>) = replaceAll(TABLE_ROOM_GROUP, roomGroups.map { roomGroupValues(it) })

    fun insertRoomGroup(roomGroup: RoomGroup) {
        // A group with an id already stored replaces that row.
        writableDatabase.insertWithOnConflict(TABLE_ROOM_GROUP, null, roomGroupValues(roomGroup), SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getRoomGroups(): List<RoomGroup> =
        query("SELECT json FROM $TABLE_ROOM_GROUP ORDER BY id", arrayOf()) { gson.fromJson(it.getString(0), RoomGroup::class.java) }

    /** Keeps a table change made on the device until the next sync sends it. */
    fun queueChangeTable(entities: ServeChangeTableEntities) {
        // Each change gets its own row, so repeated changes to one table are all kept, in order.
        writableDatabase.insert(TABLE_OFFLINE_CHANGE_TABLE, null, ContentValues().apply { put("json", gson.toJson(entities)) })
    }

    /** The table changes kept on the device, in order, by their row id. */
    fun getQueuedChangeTables(): Map<Long, ServeChangeTableEntities> =
        query("SELECT id, json FROM $TABLE_OFFLINE_CHANGE_TABLE ORDER BY id", arrayOf()) {
            // Iterated by id, so changes replay in the order they were queued.
            it.getLong(0) to gson.fromJson(it.getString(1), ServeChangeTableEntities::class.java)
        }.toMap()

    fun removeQueuedChangeTable(id: Long) {
        writableDatabase.delete(TABLE_OFFLINE_CHANGE_TABLE, "id = ?", arrayOf(id.toString()))
    }

    companion object {
        private const val DATABASE_NAME = "cashiers.db"
        /**
         * Passed to SQLiteOpenHelper; raising it calls onUpgrade on existing databases.
         */
        private const val DATABASE_VERSION = 1
        private const val TABLE_PRODUCT = "product"
        private const val TABLE_ROOM = "room"
        private const val TABLE_SERVER_EVENT = "server_event"
        private const val TABLE_OFFLINE_SERVER_EVENT = "offline_server_event"
        private const val TABLE_WAITING_PRINT = "waiting_print"
        private const val TABLE_PRICE_LIST = "price_list"
        private const val TABLE_PROMOTION = "promotion"
        private const val TABLE_OFFLINE_ROOM_HISTORY = "offline_room_history"
        private const val TABLE_ROOM_GROUP = "room_group"
        private const val TABLE_OFFLINE_CHANGE_TABLE = "offline_change_table"
        private const val TABLE_CATEGORY = "category"
    }

    /** Forgets the order of that table (paid), and its change waiting to be sent. */
    fun deleteServerEvent(rowKey: String) {
        // The two deletes run separately, not in one transaction.
        writableDatabase.delete(TABLE_SERVER_EVENT, "row_key = ?", arrayOf(rowKey))
        removeQueuedServerEvent(rowKey)
    }
}
