/*
 * Abstracts how callers obtain a command builder for a device.
 */
package app.pivo.android.podsdk.cmd.builder.factory

import app.pivo.android.podsdk.cmd.builder.CommandBuilder

interface CommandBuilderFactory {
    fun getCommandBuilder(): CommandBuilder
}
