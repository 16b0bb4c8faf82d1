package frame

import app.pivo.android.podsdk.ota.FirmwareUpdateState

/** The pod SDK's firmware update states under the name the basic SDK's parsers use. */
typealias FirmwareUpdateStatus = FirmwareUpdateState
