/*
 * Declares reading a serial number from a reply; null publishes nothing.
 */
package app.pivo.android.micsdk.controller.cmd.parser

interface SerialNumberChecker {
    fun getSerialNum(): String?
}
