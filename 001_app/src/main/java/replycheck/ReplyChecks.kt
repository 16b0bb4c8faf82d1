package replycheck

import framing.basic.MovementCodes
import framing.basic.SpeedCodes

/** The legacy pod's reply checks, as extensions over the framing.basic tables. */
fun ByteArray.isPressed(): Boolean = SpeedCodes.matches(this)

fun ByteArray.isManualMode(): Boolean = MovementCodes.matches(this)

/**
 * Nullable: callers must handle a byte that gives no speed.
 */
fun Byte.rotateSpeed(): Int? = SpeedCodes.timeoutFor(this)
