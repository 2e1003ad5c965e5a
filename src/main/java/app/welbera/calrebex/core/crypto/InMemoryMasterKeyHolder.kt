/*
 * Keeps at most one key in memory; put replaces it and clear drops the reference.
 */
package app.welbera.calrebex.core.crypto

import javax.crypto.SecretKey

class InMemoryMasterKeyHolder {
    private var masterKey: SecretKey? = null

    fun put(key: SecretKey) {
        masterKey = key
    }

    fun getOrNull(): SecretKey? = masterKey

    fun clear() {
        masterKey = null
    }
}
