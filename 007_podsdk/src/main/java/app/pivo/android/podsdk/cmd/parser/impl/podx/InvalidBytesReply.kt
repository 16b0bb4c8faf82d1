package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply

/**
 *  This class represents Invalid parts of bytes
 *  from Bluetooth connection
 */
class InvalidBytesReply: Reply<Unit> {

    /**
     * Carries no data; it only marks bytes that no other reply matched.
     */
    override fun getData(): Unit {
        return Unit
    }
}
