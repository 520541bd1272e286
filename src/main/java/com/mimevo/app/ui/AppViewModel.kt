/*
 * Holds the app's screen state as StateFlows and fills them from coroutines in viewModelScope that
 * call AuthRepository and FlightsRepository; only AuthRepository gets the TokenManager. Each load
 * method sets its own loading flag, calls the repository, writes the Result into the matching flow
 * and then clears the flag. Most failures reset the data flow to null or an empty list, but
 * loadFlights keeps the old list. Login, uploads and creates report back through an onResult
 * callback taking (success, message). showAllFlights and galleryFilter are plain fields read only
 * when a load starts, so set them before calling loadFlights or loadGallery.
 */
package com.mimevo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mimevo.app.data.model.Drone
import com.mimevo.app.data.model.Flight
import com.mimevo.app.data.model.FlightDetail
import com.mimevo.app.data.model.User
import com.mimevo.app.data.repository.AuthRepository
import com.mimevo.app.data.repository.FlightsRepository
import com.mimevo.app.util.TokenManager
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The TokenManager parameter means the default AndroidViewModel factory, which supplies only the
 * Application, cannot build this class, so a custom factory must pass it in.
 */
class AppViewModel(application: Application, private val tokenManager: TokenManager) : AndroidViewModel(application) {
    private val authRepo = AuthRepository(tokenManager)
    private val flightsRepo = FlightsRepository()

    /**
     * Null means no signed-in user is known; refreshUser, login and logout are the only writers.
     */
    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    private val _flights = MutableStateFlow<List<Flight>>(emptyList())
    val flights: StateFlow<List<Flight>> = _flights.asStateFlow()

    private val _flightDetail = MutableStateFlow<FlightDetail?>(null)
    val flightDetail: StateFlow<FlightDetail?> = _flightDetail.asStateFlow()

    private val _isFlightDetailLoading = MutableStateFlow(false)
    val isFlightDetailLoading: StateFlow<Boolean> = _isFlightDetailLoading.asStateFlow()

    private val _drones = MutableStateFlow<List<Drone>>(emptyList())
    val drones: StateFlow<List<Drone>> = _drones.asStateFlow()

    private val _isDronesLoading = MutableStateFlow(false)
    val isDronesLoading: StateFlow<Boolean> = _isDronesLoading.asStateFlow()

    /**
     * Only loadFlights drives this flag; every other load has a dedicated flag.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _profile = MutableStateFlow<com.mimevo.app.data.api.ApiService.ProfileResponse?>(null)
    val profile: StateFlow<com.mimevo.app.data.api.ApiService.ProfileResponse?> = _profile.asStateFlow()

    private val _isProfileLoading = MutableStateFlow(false)
    val isProfileLoading: StateFlow<Boolean> = _isProfileLoading.asStateFlow()

    private val _gallery = MutableStateFlow<com.mimevo.app.data.api.ApiService.GalleryResponse?>(null)
    val gallery: StateFlow<com.mimevo.app.data.api.ApiService.GalleryResponse?> = _gallery.asStateFlow()

    private val _isGalleryLoading = MutableStateFlow(false)
    val isGalleryLoading: StateFlow<Boolean> = _isGalleryLoading.asStateFlow()
    private val _isGalleryUploading = MutableStateFlow(false)
    val isGalleryUploading: StateFlow<Boolean> = _isGalleryUploading.asStateFlow()

    private val _streamBlocks = MutableStateFlow<com.mimevo.app.data.api.ApiService.StreamBlocksResponse?>(null)
    val streamBlocks: StateFlow<com.mimevo.app.data.api.ApiService.StreamBlocksResponse?> = _streamBlocks.asStateFlow()
    private val _isStreamBlocksLoading = MutableStateFlow(false)
    val isStreamBlocksLoading: StateFlow<Boolean> = _isStreamBlocksLoading.asStateFlow()

    private val _voiceChannels = MutableStateFlow<List<com.mimevo.app.data.api.ApiService.VoiceChannel>>(emptyList())
    val voiceChannels: StateFlow<List<com.mimevo.app.data.api.ApiService.VoiceChannel>> = _voiceChannels.asStateFlow()
    private val _isVoiceChannelsLoading = MutableStateFlow(false)
    val isVoiceChannelsLoading: StateFlow<Boolean> = _isVoiceChannelsLoading.asStateFlow()

    private val _flightReservations = MutableStateFlow<List<com.mimevo.app.data.api.ApiService.FlightReservationItem>>(emptyList())
    val flightReservations: StateFlow<List<com.mimevo.app.data.api.ApiService.FlightReservationItem>> = _flightReservations.asStateFlow()
    private val _isFlightReservationsLoading = MutableStateFlow(false)
    val isFlightReservationsLoading: StateFlow<Boolean> = _isFlightReservationsLoading.asStateFlow()

    /**
     * loadFlights reads this when it starts, so changing it has no effect until the next
     * loadFlights call.
     */
    var showAllFlights: Boolean = false
    var galleryFilter: String = "all"

    init {
        // Runs once at construction, so currentUser fills without a screen asking; if the call
        // fails, currentUser stays null.
        refreshUser()
    }

    fun refreshUser() {
        viewModelScope.launch {
            // Any failure, including a network error, clears the user rather than keeping the last
            // known one.
            authRepo.me().onSuccess { _currentUser.value = it }.onFailure { _currentUser.value = null }
        }
    }

    /**
     * On failure currentUser is left unchanged, and the message passed to onResult may be null.
     */
    fun login(username: String, password: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            authRepo.login(username, password).fold(
                onSuccess = { user -> _currentUser.value = user; onResult(true, null) },
                onFailure = { onResult(false, it.message) }
            )
        }
    }

    fun loadProfile() {
        viewModelScope.launch {
            _isProfileLoading.value = true
            // The old profile is dropped before the fetch so a loading screen never shows stale
            // data next to the spinner.
            _profile.value = null
            authRepo.getProfile().fold(
                onSuccess = { _profile.value = it },
                onFailure = { _profile.value = null }
            )
            _isProfileLoading.value = false
        }
    }

    fun loadGallery() {
        viewModelScope.launch {
            _isGalleryLoading.value = true
            _gallery.value = null
            // "all" means no category filter
            val cat = galleryFilter.takeIf { it != "all" }
            flightsRepo.getGallery(cat).fold(
                onSuccess = { _gallery.value = it },
                onFailure = { _gallery.value = null }
            )
            _isGalleryLoading.value = false
        }
    }

    /**
     * An empty list is rejected at once on the caller's thread, without launching a coroutine or
     * touching the upload flag.
     */
    fun uploadGalleryMedia(files: List<java.io.File>, onResult: (Boolean, String?) -> Unit) {
        if (files.isEmpty()) {
            onResult(false, "No files selected")
            return
        }
        viewModelScope.launch {
            _isGalleryUploading.value = true
            flightsRepo.uploadGalleryFiles(files).fold(
                onSuccess = { response ->
                    _isGalleryUploading.value = false
                    if (response.success) {
                        // loadGallery launches its own coroutine, so onResult(true) fires before
                        // the refreshed gallery arrives.
                        loadGallery()
                        onResult(true, null)
                    } else {
                        // The server-reported error is preferred, with a fixed message as fallback
                        // when it is null.
                        onResult(false, response.error ?: "Upload failed")
                    }
                },
                onFailure = {
                    _isGalleryUploading.value = false
                    onResult(false, it.message ?: "Upload failed")
                }
            )
        }
    }

    fun clearProfile() {
        _profile.value = null
    }

    /**
     * The logout call and both resets happen at once on the caller's thread; flights, gallery,
     * drones and other cached lists are not cleared here.
     */
    fun logout() {
        authRepo.logout()
        _currentUser.value = null
        _profile.value = null
    }

    fun loadFlights() {
        viewModelScope.launch {
            _isLoading.value = true
            // An empty failure handler keeps the previously loaded list on screen, yet isLoading
            // is still reset.
            flightsRepo.getFlights(showAllFlights).fold(onSuccess = { _flights.value = it }, onFailure = {})
            _isLoading.value = false
        }
    }

    fun loadFlightDetail(id: Int) {
        viewModelScope.launch {
            // Cleared before the flag is raised so a detail screen never briefly shows the
            // previous flight under the new id.
            _flightDetail.value = null
            _isFlightDetailLoading.value = true
            flightsRepo.getFlight(id).fold(
                onSuccess = { _flightDetail.value = it },
                onFailure = { _flightDetail.value = null }
            )
            _isFlightDetailLoading.value = false
        }
    }

    fun clearFlightDetail() {
        _flightDetail.value = null
    }

    fun loadStreamBlocks() {
        viewModelScope.launch {
            _isStreamBlocksLoading.value = true
            _streamBlocks.value = null
            flightsRepo.getStreamBlocks().fold(
                onSuccess = { _streamBlocks.value = it },
                onFailure = { _streamBlocks.value = null }
            )
            _isStreamBlocksLoading.value = false
        }
    }

    fun loadVoiceChannels() {
        viewModelScope.launch {
            _isVoiceChannelsLoading.value = true
            // Unlike loadStreamBlocks, the old channels stay visible while loading; only the
            // channels list from the response is kept.
            flightsRepo.getVoiceChannels().fold(
                onSuccess = { _voiceChannels.value = it.channels },
                onFailure = { _voiceChannels.value = emptyList() }
            )
            _isVoiceChannelsLoading.value = false
        }
    }

    fun loadDrones() {
        viewModelScope.launch {
            _isDronesLoading.value = true
            flightsRepo.getDrones().fold(
                onSuccess = { _drones.value = it },
                onFailure = { _drones.value = emptyList() }
            )
            _isDronesLoading.value = false
        }
    }

    fun createFlight(
        droneId: Int,
        flightDate: String,
        flightDuration: Int?,
        location: String?,
        latitude: Double?,
        longitude: Double?,
        weatherConditions: String?,
        wind: String?,
        notes: String?,
        files: List<File>,
        mapData: String? = null,
        onResult: (Boolean, String?) -> Unit
    ) {
        // Example: with three files where the second upload fails, onResult(false) is called once,
        // the third file is never uploaded and no flight is created; return@launch ends the whole
        // coroutine, not just the lambda.
        viewModelScope.launch {
            // Upload attachments first; stop at the first failed upload
            val uploadedFiles = mutableListOf<com.mimevo.app.data.model.UploadedFile>()
            // Uploads run one after another, so uploadedFiles keeps the same order as files.
            for (file in files) {
                flightsRepo.uploadFile(file).fold(
                    onSuccess = { uploadedFiles.add(it) },
                    onFailure = { onResult(false, it.message); return@launch }
                )
            }
            // Runs only after every file uploaded, receiving the upload results rather than the
            // local files.
            flightsRepo.createFlight(
                droneId, flightDate, flightDuration,
                location, latitude, longitude,
                weatherConditions, wind, notes, uploadedFiles, mapData
            ).fold(
                onSuccess = { onResult(true, null) },
                onFailure = { onResult(false, it.message) }
            )
        }
    }

    /**
     * A failure empties the list instead of keeping earlier reservations.
     */
    fun loadFlightReservations() {
        viewModelScope.launch {
            _isFlightReservationsLoading.value = true
            flightsRepo.getFlightReservations().fold(
                onSuccess = { _flightReservations.value = it },
                onFailure = { _flightReservations.value = emptyList() }
            )
            _isFlightReservationsLoading.value = false
        }
    }

    /**
     * There is no loading flag for the create itself; success starts a separate reload of
     * reservations, and onResult(true) fires before that reload finishes.
     */
    fun createFlightReservation(request: com.mimevo.app.data.api.ApiService.CreateFlightReservationRequest, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            flightsRepo.createFlightReservation(request).fold(
                onSuccess = {
                    loadFlightReservations()
                    onResult(true, null)
                },
                onFailure = { onResult(false, it.message ?: "Reservation create failed") }
            )
        }
    }
}
