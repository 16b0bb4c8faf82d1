/*
 * Picks the command builder implementation for a given device type, so callers can encode commands
 * without knowing the model.
 */
package app.pivo.android.podsdk.cmd.builder.factory.impl

import app.pivo.android.podsdk.cmd.builder.CommandBuilder
import app.pivo.android.podsdk.cmd.builder.factory.CommandBuilderFactory
import app.pivo.android.podsdk.cmd.builder.impl.PodCmdBuilderImpl
import app.pivo.android.podsdk.cmd.builder.impl.PodMaxBuilderImpl
import app.pivo.android.podsdk.cmd.builder.impl.PodXCmdBuilderImpl
import app.pivo.android.podsdk.model.PivoDeviceType

internal class CommandBuilderFactoryImpl(private val podType: PivoDeviceType) : CommandBuilderFactory {
    override fun getCommandBuilder(): CommandBuilder {

        // Each call returns a new builder, so per-instance state such as a stored authentication
        // inquiry or last speed is not shared between calls; POD_REMOTE uses the same builder as
        // POD_X.
        return when (podType) {
            PivoDeviceType.POD -> PodCmdBuilderImpl()
            PivoDeviceType.POD_X -> PodXCmdBuilderImpl()
            PivoDeviceType.POD_MAX -> PodMaxBuilderImpl()
            PivoDeviceType.POD_REMOTE -> PodXCmdBuilderImpl()
        }
    }
}
