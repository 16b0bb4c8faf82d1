package app.pivo.command

/** The command builders' interface under the name they implement. */
typealias PodCommandSource = CommandBuilder2
