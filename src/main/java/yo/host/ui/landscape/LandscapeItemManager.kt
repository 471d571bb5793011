package yo.host.ui.landscape

/**
 * The user's landscape files (own and imported); the host model holds the one instance. The
 * landscape organizer adds the members it needs.
 */
class LandscapeItemManager
