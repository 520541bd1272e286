/*
 * Each object pairs a destination with its route string. Plain routes are navigated to as they
 * are. Routes with a placeholder in braces name their argument, and createRoute puts the id in its
 * place, so AddFlight.createRoute(3) gives add_flight/3.
 */
package com.mimevo.app.ui

/** The routes of MimeVoNavigation; those with an argument build theirs with createRoute(id). */
sealed class Screen(val route: String) {
    /**
     * Every route here is distinct, so each one resolves to a single destination.
     */
    data object Login : Screen("login")
    data object MainMenu : Screen("main_menu")
    data object Settings : Screen("settings")
    data object Profile : Screen("profile")
    data object Flights : Screen("flights")
    data object DroneSelect : Screen("drone_select")
    data object Gallery : Screen("gallery")
    data object Streams : Screen("streams")
    data object LiveStreams : Screen("live_streams")
    data object StreamCheck : Screen("stream_check")
    data object FlightReservation : Screen("flight_reservation")
    data object VoiceChat : Screen("voice_chat")

    /**
     * The name in braces is the argument's key. The three stream routes below all use blockId and
     * differ only by their prefix.
     */
    data object FlightReservationPdf : Screen("flight_reservation_pdf/{reservationId}") {
        fun createRoute(id: Int) = "flight_reservation_pdf/$id"
    }

    data object AddFlight : Screen("add_flight/{droneId}") {
        fun createRoute(id: Int) = "add_flight/$id"
    }

    data object FlightDetail : Screen("flight_detail/{flightId}") {
        fun createRoute(id: Int) = "flight_detail/$id"
    }

    data object StreamWatch : Screen("stream_watch/{blockId}") {
        fun createRoute(id: Int) = "stream_watch/$id"
    }

    data object StreamScreenShare : Screen("stream_screen_share/{blockId}") {
        fun createRoute(id: Int) = "stream_screen_share/$id"
    }

    data object StreamBroadcast : Screen("stream_broadcast/{blockId}") {
        fun createRoute(id: Int) = "stream_broadcast/$id"
    }

    data object VoiceChatRoom : Screen("voice_chat_room/{channelId}") {
        fun createRoute(id: Int) = "voice_chat_room/$id"
    }
}
