/*
 * A thin wrapper over a LinkedHashMap.
 */
package rs.lib.mp.collections

/**
 * A map that keeps its keys in insertion order and hands them out as a list.
 */
class ObjectMap<K, V> {
    private val map = LinkedHashMap<K, V>()

    fun size(): Int = map.size

    /**
     * The keys are copied into a new list, so later puts do not change it.
     */
    fun getKeys(): List<K> = ArrayList(map.keys)

    operator fun get(key: K): V? = map[key]

    fun put(key: K, value: V) {
        map[key] = value
    }
}
