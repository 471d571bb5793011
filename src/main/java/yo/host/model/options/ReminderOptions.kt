/*
 * Stores per-key reminder timing in the options tree. Reads use the read tree with defaults. Each
 * setter writes into the write tree, creating the objects on the way, and then saves.
 */
package yo.host.model.options

import org.json.JSONObject
import yo.lib.model.repository.Options

/**
 * Reminders the app shows again after a while, in the options tree under "reminders":
 * per key, the wait before the next reminder ("timeout", ms, one hour at first) and when it is
 * due ("nextTime", ms; -1 for never).
 */
object ReminderOptions {
    /**
     * This is one hour: 60 × 60 × 1000 = 3,600,000 ms.
     */
    const val DEFAULT_TIMEOUT = 60 * 60 * 1000L

    private fun read(key: String): JSONObject? = Options.getRead().getJson().optJSONObject("reminders")?.optJSONObject(key)

    private fun write(key: String): JSONObject {
        val root = Options.getWrite().getJson()
        val reminders = root.optJSONObject("reminders") ?: JSONObject().also { root.put("reminders", it) }
        // A missing "reminders" object or key object is created and attached, so put always lands
        // in the tree.
        return reminders.optJSONObject(key) ?: JSONObject().also { reminders.put(key, it) }
    }

    @JvmStatic
    fun getTimeout(key: String): Long = read(key)?.optLong("timeout", DEFAULT_TIMEOUT) ?: DEFAULT_TIMEOUT

    @JvmStatic
    fun setTimeout(key: String, timeout: Long) {
        write(key).put("timeout", timeout)
        Options.getWrite().apply()
    }

    /**
     * A key that was never set reads 0, which is earlier than any current time.
     */
    @JvmStatic
    fun getNextTime(key: String): Long = read(key)?.optLong("nextTime", 0L) ?: 0L

    @JvmStatic
    fun setNextTime(key: String, time: Long) {
        write(key).put("nextTime", time)
        Options.getWrite().apply()
    }
}
