/*
 * Passes each event from the room's event flow to a RoomEventCollector until collection ends.
 */
package app.privetor.android

import io.livekit.android.room.Room

internal suspend fun collectRoomEvents(
    viewModel: ConnectedViewModel,
    connectedRoom: Room,
    current: ServerCall,
) {
    connectedRoom.events.events.collect(
        RoomEventCollector(viewModel, connectedRoom, current),
    )
}
