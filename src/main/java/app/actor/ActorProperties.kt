/*
 * Each property only forwards to the Actor's own getter or setter and keeps no state. JvmName puts
 * them, for Java callers, in a class ActorProperties, as static methods such as getWorldX(actor).
 */
@file:JvmName("ActorProperties")

package app.actor

// Property forms of the actor's position and direction accessors, for Kotlin actors that read
// and write them as properties.

var Actor.worldX: Float
    get() = getWorldX()
    set(value) = setWorldX(value)

var Actor.worldY: Float
    get() = getWorldY()
    set(value) = setWorldY(value)

var Actor.worldZ: Float
    get() = getWorldZ()
    set(value) = setWorldZ(value)

var Actor.screenX: Float
    get() = getScreenX()
    set(value) = setScreenX(value)

var Actor.screenY: Float
    get() = getScreenY()
    set(value) = setScreenY(value)

var Actor.direction: Int
    get() = getDirection()
    set(value) = setDirection(value)

val Actor.directionSign: Int
    get() = getDirectionSign()
