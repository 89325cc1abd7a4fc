package com.torlelin.image.agent.qtpaddin;

/**
 * Declares no members.
 */
class ObjectID$1 {
}
