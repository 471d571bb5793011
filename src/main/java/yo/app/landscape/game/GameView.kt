package yo.app.landscape.game

import rs.lib.mp.ui.core.UiBox

/**
 * The view of a game played over the landscape, put on the main screen while the game runs.
 */
open class GameView : UiBox()
