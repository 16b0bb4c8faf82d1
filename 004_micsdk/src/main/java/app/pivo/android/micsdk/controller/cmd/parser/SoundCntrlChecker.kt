/*
 * Declares reading a Sound setting from a reply; null publishes nothing.
 */
package app.pivo.android.micsdk.controller.cmd.parser

import app.pivo.android.sdk.util.Sound

interface SoundCntrlChecker {
    fun getSound(): Sound?
}
