/*
 * Wraps a named private SharedPreferences file with typed put and get calls, and caches one
 * wrapper per file name. getInstance maps a blank name to a default file and reuses a cached
 * instance when there is one. Each put, remove and clear writes with apply, so reads on the same
 * file see the change at once while the disk write happens later.
 */
package org.linphone.db

import android.content.Context
import android.content.SharedPreferences

class SPUtil private constructor(context: Context, spName: String) {

    private val sp: SharedPreferences

    fun put(key: String, value: String) {
        sp.edit().putString(key, value).apply()
    }

    /**
     * JvmOverloads also generates a one-argument overload for Java callers that uses the default
     * value.
     */
    @JvmOverloads
    fun getString(key: String, defaultString: String = ""): String {
        return sp.getString(key, defaultString)
    }

    fun put(key: String, value: Int) {
        sp.edit().putInt(key, value).apply()
    }

    @JvmOverloads
    fun getInt(key: String, defaultInt: Int = -1): Int {
        return sp.getInt(key, defaultInt)
    }

    fun put(key: String, value: Long) {
        sp.edit().putLong(key, value).apply()
    }

    @JvmOverloads
    fun getLong(key: String, defaultLong: Long = -1L): Long {
        return sp.getLong(key, defaultLong)
    }

    fun put(key: String, value: Float) {
        sp.edit().putFloat(key, value).apply()
    }

    @JvmOverloads
    fun getFloat(key: String, defaultFloat: Float = -1f): Float {
        return sp.getFloat(key, defaultFloat)
    }

    fun put(key: String, value: Boolean) {
        sp.edit().putBoolean(key, value).apply()
    }

    @JvmOverloads
    fun getBoolean(key: String, defaultBoolean: Boolean = false): Boolean {

        return sp.getBoolean(key, defaultBoolean)
    }

    fun put(key: String, value: Set<String>) {
        sp.edit().putStringSet(key, value).apply()
    }

    @JvmOverloads
    fun getStringSet(key: String, defaultStringSet: Set<String> = emptySet()): Set<String> {
        return sp.getStringSet(key, defaultStringSet)
    }

    fun getAll(): Map<String, *> {
        return sp.getAll()
    }

    fun remove(key: String) {
        sp.edit().remove(key).apply()
    }

    fun contains(key: String): Boolean {
        return sp.contains(key)
    }

    fun clear() {
        sp.edit().clear().apply()
    }

    init {
        sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE)
    }

    companion object {
        /**
         * Keyed by the resolved file name, so the context passed on the first call for a name is
         * the one kept.
         */
        private val sSPMap = HashMap<String, SPUtil>()

        fun getInstance(context: Context, spName: String): SPUtil {
            var spName = spName
            // An empty or whitespace-only name, such as three spaces, falls back to the file
            // spUtil, so all such calls share one instance.
            spName = if (isSpace(spName)) "spUtil" else spName
            var spUtil: SPUtil? = sSPMap.get(spName)
            if (spUtil == null) {
                spUtil = SPUtil(context, spName)
                sSPMap.put(spName, spUtil)
            }
            return spUtil
        }

        /**
         * Returns true for null, empty or all-whitespace input, and false at the first
         * non-whitespace character.
         */
        private fun isSpace(s: String?): Boolean {
            if (s == null) return true
            var i = 0
            val len = s.length
            while (i < len) {
                if (!Character.isWhitespace(s[i])) {
                    return false
                }
                ++i
            }
            return true
        }
    }
}
