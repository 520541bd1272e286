/*
 * Holds the editable reservation form fields as mutable strings, each starting out empty.
 */
package com.mimevo.app.ui.reservation

internal data class BplaFormState(
    var type: String = "",
    var model: String = "",
    var serial: String = "",
    var remoteSerial: String = "",
    var unitAffiliation: String = "",
    var emailAccount: String = "",
    var notes: String = ""
)
