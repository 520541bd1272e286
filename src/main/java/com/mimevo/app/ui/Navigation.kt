/*
 * Wires every screen of the app into one Compose navigation graph and connects each destination to
 * a shared AppViewModel and TokenManager. MimeVoNavigation builds the TokenManager, view model and
 * NavController once, points ApiClient at the token store, and picks Login or MainMenu as the
 * start from the stored login state. Each destination collects the view model flows it needs,
 * starts loads in LaunchedEffect, and passes lambdas that call the view model or move the
 * NavController. Routes with an id argument look the item up in state the view model already
 * holds, and show a spinner or an error message until it is there. The private helpers at the end
 * each return the current value of one Compose State.
 */
package com.mimevo.app.ui

import android.app.Application
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.mimevo.app.data.api.ApiClient
import com.mimevo.app.data.api.ApiService
import com.mimevo.app.data.model.Drone
import com.mimevo.app.data.model.Flight
import com.mimevo.app.data.model.FlightDetail
import com.mimevo.app.data.model.User
import com.mimevo.app.ui.auth.LoginScreen
import com.mimevo.app.ui.flights.AddFlightScreen
import com.mimevo.app.ui.flights.DroneSelectScreen
import com.mimevo.app.ui.flights.FlightDetailScreen
import com.mimevo.app.ui.flights.FlightsListScreen
import com.mimevo.app.ui.reservation.FlightReservationScreen
import com.mimevo.app.ui.reservation.ReservationPdfScreen
import com.mimevo.app.ui.streams.LiveStreamsScreen
import com.mimevo.app.ui.streams.StreamBlocksScreen
import com.mimevo.app.ui.streams.StreamBroadcastScreen
import com.mimevo.app.ui.streams.StreamNetworkCheckScreen
import com.mimevo.app.ui.streams.StreamScreenShareScreen
import com.mimevo.app.ui.streams.StreamWatchScreen
import com.mimevo.app.ui.voicechat.VoiceChannelsScreen
import com.mimevo.app.ui.voicechat.VoiceChatRoomScreen
import com.mimevo.app.util.TokenManager

/**
 * When no TokenManager is passed, one is built from the application context. The view model
 * factory, ApiClient.init and the baseUrl or token reads in the routes all use that same instance.
 */
@Composable
fun MimeVoNavigation(
    tokenManager: TokenManager = TokenManager(LocalContext.current.applicationContext)
) {
    // rememberNavController keeps one controller across recompositions, so the back stack survives
    // them.
    val navController = rememberNavController()
    // This Context is used for the Toast and for the Application cast below. The application
    // context of an Android app is its Application, so the cast holds.
    val context = LocalContext.current
    // viewModel() uses the factory only when no AppViewModel exists yet for the current owner.
    // After that it returns the existing instance, so the view model keeps the TokenManager it was
    // created with.
    val viewModel: AppViewModel = viewModel(
        factory = AppViewModelFactory(context.applicationContext as Application, tokenManager)
    )

    // Keyed on Unit, this runs once when MimeVoNavigation enters composition and is not repeated
    // on recomposition.
    LaunchedEffect(Unit) {
        ApiClient.init(tokenManager)
    }

    // Read from TokenManager at composition time. A stored login starts the graph on MainMenu,
    // otherwise on Login.
    val startDestination = if (tokenManager.isLoggedIn()) Screen.MainMenu.route else Screen.Login.route

    NavHost(navController = navController, startDestination = startDestination) {

        composable(Screen.Login.route) {
            // The login request goes through the view model via onLoginCall. onLoggedIn is the
            // hook that refreshes the user and leaves this screen.
            LoginScreen(
                onLoggedIn = {
                    viewModel.refreshUser()
                    navController.navigate(Screen.MainMenu.route) {
                        // Removing Login from the stack means Back on the main menu leaves the app
                        // instead of returning to the login form.
                        popUpTo(Screen.Login.route) { inclusive = true }
                    }
                },
                onLoginCall = { username, password, callback ->
                    viewModel.login(username, password, callback)
                },
                onSettingsClick = { navController.navigate(Screen.Settings.route) },
                tokenManager = tokenManager
            )
        }

        composable(Screen.MainMenu.route) {
            val profile by viewModel.profile.collectAsState()
            val currentUser by viewModel.currentUser.collectAsState()
            // NavHost removes hidden destinations from composition, so this effect runs again each
            // time the menu comes back into view, for example after returning from Profile.
            LaunchedEffect(Unit) { viewModel.refreshUser() }
            // The display user comes from the profile response and the username from currentUser;
            // the two are separate flows. Logout uses popUpTo(0) inclusive to clear the whole back
            // stack, so Login becomes the only entry and Back cannot reach signed-in screens.
            MainMenuScreen(
                user = profile?.user,
                username = currentUser?.username,
                onProfileClick = { navController.navigate(Screen.Profile.route) },
                onLogout = {
                    viewModel.logout()
                    navController.navigate(Screen.Login.route) { popUpTo(0) { inclusive = true } }
                },
                onFlightsLogClick = { navController.navigate(Screen.Flights.route) },
                onLogFlightClick = { navController.navigate(Screen.DroneSelect.route) },
                onGalleryClick = { navController.navigate(Screen.Gallery.route) },
                onDroneCastClick = { navController.navigate(Screen.Streams.route) },
                onLiveStreamsClick = { navController.navigate(Screen.LiveStreams.route) },
                onNetworkCheckClick = { navController.navigate(Screen.StreamCheck.route) },
                onFlightReservationClick = { navController.navigate(Screen.FlightReservation.route) },
                onVoiceChatClick = {
                    Toast.makeText(context, "Voice Chat — coming soon", Toast.LENGTH_SHORT).show()
                },
                onSettingsClick = { navController.navigate(Screen.Settings.route) }
            )
        }

        composable(Screen.FlightReservation.route) {
            val reservations by viewModel.flightReservations.collectAsState()
            val isLoading by viewModel.isFlightReservationsLoading.collectAsState()
            // No LaunchedEffect here: the screen itself decides when to call onLoad.
            FlightReservationScreen(
                reservations = reservations,
                isLoading = isLoading,
                onLoad = { viewModel.loadFlightReservations() },
                onCreate = { request, callback -> viewModel.createFlightReservation(request, callback) },
                onOpenPdf = { id -> navController.navigate(Screen.FlightReservationPdf.createRoute(id)) },
                onBack = { navController.popBackStack() }
            )
        }

        composable(
            Screen.FlightReservationPdf.route,
            arguments = listOf(navArgument("reservationId") { type = NavType.IntType })
        ) { backStack ->
            val reservationId = backStack.arguments?.getInt("reservationId") ?: return@composable
            // The PDF screen gets baseUrl and the raw token instead of going through the view
            // model, so it reads both from TokenManager when it composes. If the argument bundle
            // is null, the elvis above returns early and the destination draws nothing.
            ReservationPdfScreen(
                reservationId = reservationId,
                baseUrl = tokenManager.baseUrl,
                token = tokenManager.token,
                onBack = { navController.popBackStack() }
            )
        }

        composable(Screen.StreamCheck.route) {
            // Only the server base URL is passed in; this screen gets no view model state.
            StreamNetworkCheckScreen(
                baseUrl = tokenManager.baseUrl,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable(Screen.Gallery.route) {
            val gallery by viewModel.gallery.collectAsState()
            val isLoading by viewModel.isGalleryLoading.collectAsState()
            val isUploading by viewModel.isGalleryUploading.collectAsState()
            // Read once per composition and used as the effect key below.
            val filter = viewModel.galleryFilter
            // Loads on entry, and again whenever a later composition reads a different
            // galleryFilter value.
            LaunchedEffect(filter) { viewModel.loadGallery() }
            // onFilterChange writes the filter into the view model and reloads at once, without
            // waiting for the effect above.
            GalleryScreen(
                groups = gallery,
                isLoading = isLoading,
                isUploading = isUploading,
                baseUrl = tokenManager.baseUrl,
                currentFilter = viewModel.galleryFilter,
                onFilterChange = { viewModel.galleryFilter = it; viewModel.loadGallery() },
                onBack = { navController.popBackStack() },
                onRefresh = { viewModel.loadGallery() },
                onUpload = { files, callback -> viewModel.uploadGalleryMedia(files, callback) }
            )
        }

        composable(Screen.Profile.route) {
            val profile by viewModel.profile.collectAsState()
            val isLoading by viewModel.isProfileLoading.collectAsState()
            // The two Unit-keyed effects are started in this order each time Profile enters
            // composition: first the user refresh, then the profile load.
            LaunchedEffect(Unit) { viewModel.refreshUser() }
            LaunchedEffect(Unit) { loadProfileOnEntry(viewModel) }
            ProfileScreen(
                profile = profile,
                isLoading = isLoading,
                onBack = { navController.popBackStack() },
                onFlightClick = { id -> navController.navigate(Screen.FlightDetail.createRoute(id)) }
            )
        }

        composable(Screen.Flights.route) {
            val flights by viewModel.flights.collectAsState()
            val user by viewModel.currentUser.collectAsState()
            val isLoading by viewModel.isLoading.collectAsState()
            LaunchedEffect(Unit) { viewModel.loadFlights() }
            // isAdmin is an exact, case-sensitive string match. A role of "admin" gives true;
            // "Admin" or a null user gives false. Toggling showAll stores the flag in the view
            // model before reloading, so the reload uses the new value.
            FlightsListScreen(
                isAdmin = user?.role == "admin",
                flights = flights,
                isLoading = isLoading,
                showAll = viewModel.showAllFlights,
                onToggleShowAll = { viewModel.showAllFlights = it; viewModel.loadFlights() },
                onRefresh = { viewModel.loadFlights() },
                onAddFlight = { navController.navigate(Screen.DroneSelect.route) },
                onBack = { navController.popBackStack() },
                onFlightClick = { id -> navController.navigate(Screen.FlightDetail.createRoute(id)) }
            )
        }

        composable(Screen.DroneSelect.route) {
            val drones by viewModel.drones.collectAsState()
            val isLoading by viewModel.isDronesLoading.collectAsState()
            LaunchedEffect(Unit) { viewModel.loadDrones() }
            // The route carries only drone.id. AddFlight looks the drone up again in
            // viewModel.drones, so that list must still hold it.
            DroneSelectScreen(
                drones = drones,
                isLoading = isLoading,
                baseUrl = tokenManager.baseUrl,
                onDroneSelected = { drone -> navController.navigate(Screen.AddFlight.createRoute(drone.id)) },
                onBack = { navController.popBackStack() }
            )
        }

        composable(
            Screen.AddFlight.route,
            arguments = listOf(navArgument("droneId") { type = NavType.IntType })
        ) { backStack ->
            val droneId = backStack.arguments?.getInt("droneId") ?: return@composable
            // The drone list is shared with DroneSelect. Reaching this route from DroneSelect
            // normally means it is already loaded.
            val drones by viewModel.drones.collectAsState()
            val drone = drones.find { it.id == droneId }

            // If the id is not in the list (for example, the list is still empty), the else branch
            // loads drones and shows a spinner. When the list then gains the drone, this
            // recomposes into the form.
            if (drone != null) {
                // onSubmit ignores the drone the form passes first and uses droneId from the
                // route. onFlightLogged pops DroneSelect inclusive, so both the form and the
                // picker are removed. Example: MainMenu, Flights, DroneSelect, AddFlight returns
                // to Flights, which then holds the reloaded list.
                AddFlightScreen(
                    drone = drone,
                    onSubmit = { _, date, duration, location, lat, lon, weather, wind, notes, images, mapData, callback ->
                        viewModel.createFlight(droneId, date, duration, location, lat, lon, weather, wind, notes, images, mapData, callback)
                    },
                    onFlightLogged = {
                        viewModel.loadFlights()
                        navController.popBackStack(Screen.DroneSelect.route, inclusive = true)
                    }
                )
            } else {
                // This effect belongs to the else branch. It starts when the spinner appears and
                // is cancelled when the drone is found and the branch leaves composition.
                LaunchedEffect(Unit) { viewModel.loadDrones() }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }

        composable(
            Screen.FlightDetail.route,
            arguments = listOf(navArgument("flightId") { type = NavType.IntType })
        ) { backStack ->
            val flightId = backStack.arguments?.getInt("flightId") ?: return@composable
            // flightDetail is one slot in the view model, shared by whatever flight was opened
            // last.
            val detail by viewModel.flightDetail.collectAsState()
            val isLoading by viewModel.isFlightDetailLoading.collectAsState()
            // Keyed on flightId, so opening a different flight in the same destination slot
            // reloads it.
            LaunchedEffect(flightId) { viewModel.loadFlightDetail(flightId) }
            FlightDetailScreen(
                detail = detail,
                isLoading = isLoading,
                baseUrl = tokenManager.baseUrl,
                onBack = { navController.popBackStack() }
            )
        }

        composable(Screen.LiveStreams.route) {
            val blocksData by viewModel.streamBlocks.collectAsState()
            val isLoading by viewModel.isStreamBlocksLoading.collectAsState()
            LaunchedEffect(Unit) { viewModel.loadStreamBlocks() }
            // Takes the blocks list from the response, or null when nothing has loaded yet.
            LiveStreamsScreen(
                blocks = blocksData?.blocks,
                isLoading = isLoading,
                baseUrl = tokenManager.baseUrl,
                onRefresh = { viewModel.loadStreamBlocks() },
                onBack = {
                    // Go back to the main menu; if it is not on the back stack, start over from it
                    val popped = navController.popBackStack(Screen.MainMenu.route, false)
                    if (!popped) {
                        // popUpTo(0) inclusive clears the whole stack, so MainMenu becomes the
                        // only entry. launchSingleTop keeps a second copy from being pushed if it
                        // is already on top.
                        navController.navigate(Screen.MainMenu.route) {
                            popUpTo(0) { inclusive = true }
                            launchSingleTop = true
                        }
                    }
                }
            )
        }

        composable(
            Screen.StreamWatch.route,
            arguments = listOf(navArgument("blockId") { type = NavType.IntType })
        ) { backStack ->
            val blockId = backStack.arguments?.getInt("blockId") ?: return@composable
            val blocksData by viewModel.streamBlocks.collectAsState()
            // Loads only if no stream blocks are cached. The snapshot is checked once on entry, so
            // cached data from another stream screen is reused without a reload.
            LaunchedEffect(Unit) {
                if (blocksData == null) viewModel.loadStreamBlocks()
            }
            val block = blocksData?.blocks?.find { it.id == blockId }
            // A block can be watched when it has either a stream name or a stream URL
            val canWatch = block != null &&
                (!block.streamName.isNullOrBlank() || !block.streamUrl.isNullOrBlank())

            // Three outcomes. A watchable block shows the player. Loaded data with the block
            // missing or unwatchable shows an error; for example, block 5 exists but its name and
            // URL are both blank. No data yet shows a spinner.
            if (block != null && canWatch) {
                StreamWatchScreen(
                    block = block,
                    baseUrl = tokenManager.baseUrl,
                    onNavigateBack = { navController.popBackStack() }
                )
            } else if (blocksData != null) {
                // blocksData is non-null here, so loading has finished and this id cannot be
                // watched.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Stream not available", color = MaterialTheme.colorScheme.error)
                }
            } else {
                // Nothing is loaded yet. The effect above starts the load and this spinner is
                // replaced on the next recomposition.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }

        composable(Screen.Streams.route) {
            val blocksData by viewModel.streamBlocks.collectAsState()
            val isLoading by viewModel.isStreamBlocksLoading.collectAsState()
            LaunchedEffect(Unit) { viewModel.loadStreamBlocks() }
            StreamBlocksScreen(
                blocks = blocksData?.blocks,
                isLoading = isLoading,
                onRefresh = { viewModel.loadStreamBlocks() },
                onBack = { navController.popBackStack() },
                onStreamClick = { block -> navController.navigate(Screen.StreamBroadcast.createRoute(block.id)) },
                onStreamScreenClick = { block -> navController.navigate(Screen.StreamScreenShare.createRoute(block.id)) }
            )
        }

        composable(
            Screen.StreamScreenShare.route,
            arguments = listOf(navArgument("blockId") { type = NavType.IntType })
        ) { backStack ->
            val blockId = backStack.arguments?.getInt("blockId") ?: return@composable
            // Same lookup as StreamWatch, but this destination gates on block.canStream instead of
            // the stream name or URL.
            val blocksData by viewModel.streamBlocks.collectAsState()
            LaunchedEffect(Unit) {
                if (blocksData == null) viewModel.loadStreamBlocks()
            }
            val block = blocksData?.blocks?.find { it.id == blockId }
            // A block that exists but has canStream false falls through to the "Block not found"
            // message, the same as a missing id.
            if (block != null && block.canStream) {
                StreamScreenShareScreen(
                    block = block,
                    onNavigateBack = { navController.popBackStack() }
                )
            } else if (blocksData != null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Block not found", color = MaterialTheme.colorScheme.error)
                }
            } else {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }

        composable(
            Screen.StreamBroadcast.route,
            arguments = listOf(navArgument("blockId") { type = NavType.IntType })
        ) { backStack ->
            val blockId = backStack.arguments?.getInt("blockId") ?: return@composable
            val blocksData by viewModel.streamBlocks.collectAsState()
            LaunchedEffect(Unit) {
                if (blocksData == null) viewModel.loadStreamBlocks()
            }
            val block = blocksData?.blocks?.find { it.id == blockId }
            // Same gate as screen share: the block must exist and have canStream set, or the error
            // or spinner branch is shown.
            if (block != null && block.canStream) {
                StreamBroadcastScreen(
                    block = block,
                    onNavigateBack = { navController.popBackStack() }
                )
            } else if (blocksData != null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Block not found", color = MaterialTheme.colorScheme.error)
                }
            } else {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }

        composable(Screen.VoiceChat.route) {
            val channels by viewModel.voiceChannels.collectAsState()
            val isLoading by viewModel.isVoiceChannelsLoading.collectAsState()
            LaunchedEffect(Unit) { viewModel.loadVoiceChannels() }
            // Tapping a channel passes only its id. VoiceChatRoom looks the channel up again in
            // viewModel.voiceChannels.
            VoiceChannelsScreen(
                channels = channels,
                isLoading = isLoading,
                onRefresh = { viewModel.loadVoiceChannels() },
                onBack = { navController.popBackStack() },
                onChannelClick = { channel -> navController.navigate(Screen.VoiceChatRoom.createRoute(channel.id)) }
            )
        }

        composable(
            Screen.VoiceChatRoom.route,
            arguments = listOf(navArgument("channelId") { type = NavType.IntType })
        ) { backStack ->
            val channelId = backStack.arguments?.getInt("channelId") ?: return@composable
            val channels by viewModel.voiceChannels.collectAsState()
            val user by viewModel.currentUser.collectAsState()
            val profile by viewModel.profile.collectAsState()
            // The room is looked up in the view model's cached channel list. There is no fetch by
            // id.
            val channel = channels.find { it.id == channelId }

            if (channel != null) {
                // Fallback order: the profile username, then the current user's username, then the
                // literal "User" when both are null.
                val name = profile?.user?.username ?: user?.username ?: "User"
                VoiceChatRoomScreen(
                    channel = channel,
                    displayName = name,
                    onNavigateBack = { navController.popBackStack() }
                )
            } else {
                // The effect starts when the spinner branch appears and is cancelled once the
                // channel is found and the room screen replaces it.
                LaunchedEffect(Unit) { viewModel.loadVoiceChannels() }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }

        composable(Screen.Settings.route) {
            // Changing the URL here updates TokenManager only. Screens read baseUrl when they
            // compose, so they see the new value the next time they are shown.
            SettingsScreen(
                baseUrl = tokenManager.baseUrl,
                onBaseUrlChange = { tokenManager.baseUrl = it },
                onBack = { navController.popBackStack() }
            )
        }
    }
}

// ========== Pomocné funkce pro čtení hodnot ze State ==========

private fun readCurrentUser(currentUser: androidx.compose.runtime.State<User>): User {
    // Returns the State's current value. A call made during composition records the read just as a
    // direct .value or delegated read does.
    return currentUser.value
}

private fun readProfile(profile: androidx.compose.runtime.State<ApiService.ProfileResponse?>): ApiService.ProfileResponse? {
    return profile.value
}

private fun readReservations(reservations: androidx.compose.runtime.State<List<ApiService.FlightReservationItem>>): List<ApiService.FlightReservationItem> {
    return reservations.value
}

private fun readIsLoadingReservations(isLoadingReservations: androidx.compose.runtime.State<Boolean>): Boolean {
    return isLoadingReservations.value
}

private fun readGallery(gallery: androidx.compose.runtime.State<ApiService.GalleryResponse?>): ApiService.GalleryResponse? {
    return gallery.value
}

private fun readIsGalleryLoading(isGalleryLoading: androidx.compose.runtime.State<Boolean>): Boolean {
    return isGalleryLoading.value
}

private fun readIsGalleryUploading(isGalleryUploading: androidx.compose.runtime.State<Boolean>): Boolean {
    return isGalleryUploading.value
}

private fun readIsProfileLoading(isProfileLoading: androidx.compose.runtime.State<Boolean>): Boolean {
    return isProfileLoading.value
}

private fun readFlights(flights: androidx.compose.runtime.State<List<Flight>>): List<Flight> {
    return flights.value
}

private fun readIsLoading(isLoading: androidx.compose.runtime.State<Boolean>): Boolean {
    return isLoading.value
}

private fun readDrones(drones: androidx.compose.runtime.State<List<Drone>>): List<Drone> {
    return drones.value
}

private fun readIsDronesLoading(isDronesLoading: androidx.compose.runtime.State<Boolean>): Boolean {
    return isDronesLoading.value
}

private fun readFlightDetail(flightDetail: androidx.compose.runtime.State<FlightDetail?>): FlightDetail? {
    return flightDetail.value
}

private fun readIsFlightDetailLoading(isFlightDetailLoading: androidx.compose.runtime.State<Boolean>): Boolean {
    return isFlightDetailLoading.value
}

/**
 * Returns null while the State holds no stream blocks response, in the same way the stream routes
 * above check blocksData.
 */
private fun readStreamBlocks(streamBlocksData: androidx.compose.runtime.State<ApiService.StreamBlocksResponse?>): ApiService.StreamBlocksResponse? {
    return streamBlocksData.value
}

private fun readIsStreamBlocksLoading(isStreamBlocksLoading: androidx.compose.runtime.State<Boolean>): Boolean {
    return isStreamBlocksLoading.value
}

private fun readVoiceChannels(voiceChannels: androidx.compose.runtime.State<List<ApiService.VoiceChannel>>): List<ApiService.VoiceChannel> {
    return voiceChannels.value
}

private fun readIsVoiceChannelsLoading(isVoiceChannelsLoading: androidx.compose.runtime.State<Boolean>): Boolean {
    return isVoiceChannelsLoading.value
}
