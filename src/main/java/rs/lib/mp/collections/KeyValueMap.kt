/*
 * Wraps a LinkedHashMap so keys iterate in insertion order and a key can be stored with null.
 */
package rs.lib.mp.collections

/**
 * An insertion-ordered map whose values may be null (a key without a value).
 */
class KeyValueMap<K, V> {
    private val map = LinkedHashMap<K, V?>()

    fun getKeys(): Iterable<K> = map.keys

    /**
     * null here means the key is absent or holds null; containsKey tells the two apart.
     */
    operator fun get(key: K): V? = map[key]

    fun put(key: K, value: V?) {
        map[key] = value
    }

    operator fun set(key: K, value: V?) = put(key, value)

    fun remove(key: K) {
        map.remove(key)
    }

    fun containsKey(key: K): Boolean = map.containsKey(key)
}
