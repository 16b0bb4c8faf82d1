package state

import app.pivo.android.podsdk.auth.AuthState

/** The pod SDK's authentication states under the names the basic SDK's parsers use. */
typealias AuthResult = AuthState

/** The pod's answer to the challenge sent, and its own challenge. */
typealias AuthChallenge = AuthState.AuthProgress

/**
 * AuthSucceed under the name these parsers use.
 */
typealias AlternateState = AuthState.AuthSucceed

/**
 * AuthFailed under the name these parsers use.
 */
typealias DefaultState = AuthState.AuthFailed
