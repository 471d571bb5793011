package app.appdata

/**
 * Record of one piece of downloaded app data under filesDir/appdata: its relative [path] (a file
 * or a folder) and the ISO [date] after which it expires.
 */
class AppdataEntity(val path: String, val date: String)
