/*
 * Gathers every requester interface and the pod-registered listener into one contract, so a single
 * manager object offers connection, motion, position, LED, sound, firmware update, authentication
 * and remote controller calls together.
 */
package app.pivo.android.podsdk.controller.pivo

import app.pivo.android.podsdk.model.callback.OnPodRegisteredListener

interface PivoDeviceManager :
    OnPodRegisteredListener,
    ConnectionRequester,
    DeviceInfoRequester,
    HorizontalMovementRequester,
    VerticalMovementRequester,
    VerticalPositionRequester,
    HorizontalPositionRequester,
    RemoteControllerRequester,
    MixedMovementRequester,
    StopRequester,
    LEDRequester,
    SoundRequester,
    OTAUpdateRequester,
    MovementNotifierRequester,
    PodAuthenticationRequester
