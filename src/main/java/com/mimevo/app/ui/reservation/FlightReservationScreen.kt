/*
 * Shows flight reservations and a form to create one, switching between them with a local showForm
 * flag rather than navigation. The list and its loading flag come from the caller, and
 * refreshReservations is called with onLoad on entry and from the refresh button. ReservationForm
 * holds each section as its own state value edited by copy, and keeps operators and UAVs in state
 * lists. On submit it maps them all into one CreateFlightReservationRequest for onCreate, whose
 * callback either closes the form or shows the error.
 */
package com.mimevo.app.ui.reservation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mimevo.app.data.api.ApiService
import kotlinx.coroutines.launch

/**
 * The flight reservations: the list with each reservation's status and PDF, and the form for a new
 * one.
 */
@Composable
fun FlightReservationScreen(
    reservations: List<ApiService.FlightReservationItem>,
    isLoading: Boolean,
    onLoad: () -> Unit,
    onCreate: (ApiService.CreateFlightReservationRequest, (Boolean, String?) -> Unit) -> Unit,
    onOpenPdf: (Int) -> Unit,
    onBack: () -> Unit
) {
    // Tied to this screen's composition, so a refresh started here is cancelled when the screen
    // leaves.
    val scope = rememberCoroutineScope()
    // Switches the whole screen between list and form: the title, the back action, the actions and
    // the body all read it.
    var showForm by remember { mutableStateOf(false) }
    // Loaded on entry, so a reservation made elsewhere shows without a tap on Refresh.
    LaunchedEffect(Unit) { refreshReservations(onLoad) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (showForm) "New reservation" else "Flight reservations") },
                navigationIcon = {
                    // Back from the form returns to the list; only the list leaves the screen.
                    IconButton(onClick = { if (showForm) showForm = false else onBack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                actions = {
                    if (!showForm) {
                        // Each tap launches a new job in the screen's scope that calls
                        // refreshReservations with onLoad.
                        IconButton(onClick = { scope.launch { refreshReservations(onLoad) } }) {
                            Icon(Icons.Default.Refresh, "Refresh")
                        }
                        // These actions show only on the list, so the form can't be reopened over
                        // itself.
                        IconButton(onClick = { showForm = true }) {
                            Icon(Icons.Default.Add, "New reservation")
                        }
                    }
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The form replaces the list entirely rather than opening over it.
            if (showForm) {
                // onCreated only closes the form, and this screen calls no refresh after a create,
                // so the new reservation shows once the caller's list includes it.
                ReservationForm(onCreate = onCreate, onCreated = { showForm = false })
            } else if (reservations.isEmpty()) {
                // The spinner shows only while the list is still empty; a reload keeps the old list
                // up.
                if (isLoading) CircularProgressIndicator(Modifier.align(Alignment.Center))
                else Text("No reservations", Modifier.align(Alignment.Center))
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // A plain scrolling Column, not a LazyColumn, so every card is composed at
                    // once.
                    reservations.forEach { reservation -> ReservationCard(reservation, onOpenPdf) }
                }
            }
        }
    }
}

/**
 * One reservation as a card: its number and status, applicant, planned range and creation time,
 * and a button that passes the id to onOpenPdf.
 */
@Composable
private fun ReservationCard(
    reservation: ApiService.FlightReservationItem,
    onOpenPdf: (Int) -> Unit
) {
    // Cards get vertical padding only; the column around them supplies the side margins.
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(
                text = "#${reservation.id} · ${reservation.status}",
                style = MaterialTheme.typography.titleSmall
            )
            // The applicant line is left out, not drawn blank, when there's no name.
            reservation.applicantName?.let { Text(it) }
            // A missing planned date shows as "-" so the range keeps its shape.
            Text("${reservation.plannedDateStart ?: "-"} – ${reservation.plannedDateEnd ?: "-"}")
            Text("Created ${reservation.createdAt}", style = MaterialTheme.typography.bodySmall)
            // Only the id goes to onOpenPdf; what opening the PDF does is up to the caller.
            TextButton(onClick = { onOpenPdf(reservation.id) }) {
                Text("Open PDF #${reservation.id}")
            }
        }
    }
}

/**
 * A full-width text field; every use here writes the new text back by copying a state value with
 * one field changed.
 */
@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * A section heading with more space above than below, so each group stands apart from the one
 * before.
 */
@Composable
private fun Section(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp)
    )
}

/**
 * The create form. Each section is an immutable value in its own state, and an edit replaces it
 * with a copy, which is what tells Compose to recompose. That state lives only while the form is
 * composed, so reopening the form starts it empty.
 */
@Composable
private fun ReservationForm(
    onCreate: (ApiService.CreateFlightReservationRequest, (Boolean, String?) -> Unit) -> Unit,
    onCreated: () -> Unit
) {
    // Built by the no-argument constructor, so each field starts at the default its class gives
    // it.
    var applicant by remember { mutableStateOf(ApiService.ReservationApplicant()) }
    var flight by remember { mutableStateOf(ApiService.ReservationFlight()) }
    var task by remember { mutableStateOf(ApiService.ReservationTask()) }
    var communication by remember { mutableStateOf(ApiService.ReservationCommunication()) }
    var coordinates by remember { mutableStateOf(ApiService.ReservationCoordinates()) }
    // The form starts with one operator and one UAV; the last of each can't be removed.
    val operators = remember { mutableStateListOf(ApiService.ReservationOperator()) }
    // UAVs are kept as BplaFormState and turned into ReservationBpla only when submitting.
    val uavs = remember { mutableStateListOf(BplaFormState()) }
    var isSubmitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // One scrolling column holds every section, so the long form scrolls as a whole.
    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        Section("Applicant")
        Field("First name", applicant.firstName) { applicant = applicant.copy(firstName = it) }
        Field("Last name", applicant.lastName) { applicant = applicant.copy(lastName = it) }
        Field("Rank", applicant.rank) { applicant = applicant.copy(rank = it) }
        Field(
            label = "Application date",
            value = applicant.applicationDate
        ) { applicant = applicant.copy(applicationDate = it) }
        Field("Phone", applicant.phone) { applicant = applicant.copy(phone = it) }
        Field("NBS unit", applicant.nbsUnit) { applicant = applicant.copy(nbsUnit = it) }
        Field("Subunit", applicant.subunitName) { applicant = applicant.copy(subunitName = it) }

        // Every value here is free text, the dates and frequencies included; nothing is parsed
        // before sending.
        Section("Flight")
        Field(
            label = "Restriction zone 1",
            value = flight.restrictionZone1
        ) { flight = flight.copy(restrictionZone1 = it) }
        Field(
            label = "Restriction zone 2",
            value = flight.restrictionZone2
        ) { flight = flight.copy(restrictionZone2 = it) }
        Field(
            label = "Restriction zone 3",
            value = flight.restrictionZone3
        ) { flight = flight.copy(restrictionZone3 = it) }
        Field(
            label = "Planned start",
            value = flight.plannedDateStart
        ) { flight = flight.copy(plannedDateStart = it) }
        Field("Planned end", flight.plannedDateEnd) { flight = flight.copy(plannedDateEnd = it) }

        Section("Task")
        Field("Flight purpose", task.flightPurpose) { task = task.copy(flightPurpose = it) }
        Field("POC", task.poc) { task = task.copy(poc = it) }

        Section("Communication")
        Field("UAV control frequency", communication.freqUavControl) {
            communication = communication.copy(freqUavControl = it)
        }
        Field("UAV video frequency", communication.freqUavVideo) {
            communication = communication.copy(freqUavVideo = it)
        }
        Field("Personnel frequency", communication.freqPersonnel) {
            communication = communication.copy(freqPersonnel = it)
        }
        Field(
            label = "Call sign",
            value = communication.callSign
        ) { communication = communication.copy(callSign = it) }

        Section("Coordinates")
        // Map data is typed in as text here, not taken from a map as the flight log does it.
        Field("Map data", coordinates.mapData) { coordinates = coordinates.copy(mapData = it) }
        Field(
            label = "Flight zones",
            value = coordinates.flightZones
        ) { coordinates = coordinates.copy(flightZones = it) }

        // Each field's label carries its operator's or UAV's number, so the fields of one stay
        // apart from the next one's.
        operators.forEachIndexed { i, op ->
            Section("Operator ${i + 1}")
            // Each edit copies op, the element as of this composition, and stores the copy at i;
            // the list change then recomposes the form with the new element.
            Field(
                label = "Operator ${i + 1} first name",
                value = op.firstName
            ) { operators[i] = op.copy(firstName = it) }
            Field(
                label = "Operator ${i + 1} last name",
                value = op.lastName
            ) { operators[i] = op.copy(lastName = it) }
            Field("Operator ${i + 1} rank", op.rank) { operators[i] = op.copy(rank = it) }
            Field("Operator ${i + 1} phone", op.phone) { operators[i] = op.copy(phone = it) }
            Field("Operator ${i + 1} NBS unit", op.nbsUnit) { operators[i] = op.copy(nbsUnit = it) }
            Field(
                label = "Operator ${i + 1} subunit",
                value = op.subunitName
            ) { operators[i] = op.copy(subunitName = it) }
            Field(
                label = "Operator ${i + 1} pilot registration number",
                value = op.pilotRegistrationNumber
            ) { operators[i] = op.copy(pilotRegistrationNumber = it) }
            Field(
                label = "Operator ${i + 1} license type",
                value = op.licenseType
            ) { operators[i] = op.copy(licenseType = it) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A new operator starts from the constructor's defaults and appears last, as the next
            // numbered section.
            OutlinedButton(onClick = { operators.add(ApiService.ReservationOperator()) }) {
                Text("Add operator")
            }
            // Remove shows only with two or more operators and always takes the last one: with
            // three operators it drops Operator 3 and keeps what Operators 1 and 2 hold.
            if (operators.size > 1) {
                OutlinedButton(onClick = { operators.removeAt(operators.lastIndex) }) {
                    Text("Remove operator")
                }
            }
        }

        uavs.forEachIndexed { i, uav ->
            Section("UAV ${i + 1}")
            // The UAV fields follow the same index-and-copy pattern as the operators' fields.
            Field("UAV ${i + 1} type", uav.type) { uavs[i] = uav.copy(type = it) }
            Field("UAV ${i + 1} model", uav.model) { uavs[i] = uav.copy(model = it) }
            Field("UAV ${i + 1} serial", uav.serial) { uavs[i] = uav.copy(serial = it) }
            Field(
                label = "UAV ${i + 1} remote serial",
                value = uav.remoteSerial
            ) { uavs[i] = uav.copy(remoteSerial = it) }
            Field(
                label = "UAV ${i + 1} unit",
                value = uav.unitAffiliation
            ) { uavs[i] = uav.copy(unitAffiliation = it) }
            Field(
                label = "UAV ${i + 1} email account",
                value = uav.emailAccount
            ) { uavs[i] = uav.copy(emailAccount = it) }
            Field("UAV ${i + 1} notes", uav.notes) { uavs[i] = uav.copy(notes = it) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // New UAVs start from BplaFormState's defaults.
            OutlinedButton(onClick = { uavs.add(BplaFormState()) }) { Text("Add UAV") }
            // As with operators, at least one UAV always remains, and Remove drops the last one.
            if (uavs.size > 1) {
                OutlinedButton(onClick = { uavs.removeAt(uavs.lastIndex) }) { Text("Remove UAV") }
            }
        }

        error?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
        // operators.toList() copies the state list, so edits made while the call is pending don't
        // change the request already built.
        Button(
            onClick = {
                // Submit stays disabled until the server answers, so one tap makes one reservation.
                isSubmitting = true
                error = null
                val request = ApiService.CreateFlightReservationRequest(
                    applicant = applicant,
                    flight = flight,
                    task = task,
                    communication = communication,
                    coordinates = coordinates,
                    operators = operators.toList(),
                    bpla = uavs.map {
                        // A field-by-field copy: a field added to BplaFormState goes into the
                        // request only once it is mapped here too.
                        ApiService.ReservationBpla(
                            type = it.type,
                            model = it.model,
                            serial = it.serial,
                            remoteSerial = it.remoteSerial,
                            unitAffiliation = it.unitAffiliation,
                            emailAccount = it.emailAccount,
                            notes = it.notes
                        )
                    }
                )
                onCreate(request) { success, message ->
                    isSubmitting = false
                    // A refusal keeps the form filled in, with the server's message above Submit.
                    if (success) onCreated() else error = message ?: "Reservation create failed"
                }
            },
            enabled = !isSubmitting,
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp)
        ) { Text("Submit reservation") }
    }
}
