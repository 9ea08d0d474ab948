package vn.lordarel.cashiers.data.remote

import io.reactivex.Single

/**
 * The store the app is installed from, asked for its newest version.
 */
interface AppStore {
    fun getLatestVersion(): Single<String>

    companion object {
        /**
         * Compares dotted versions number by number: "1.10" is newer than "1.9".
         */
        fun isNewer(version: String, than: String): Boolean {
            val a = version.split(".").map { it.toIntOrNull() ?: 0 }
            val b = than.split(".").map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(a.size, b.size)) {
                val x = a.getOrElse(i) { 0 }
                val y = b.getOrElse(i) { 0 }
                if (x != y) return x > y
            }
            return false
        }
    }
}
