/*
 * Display values of the operational forms.
 */
package com.selbemex.mobile.forms

class FormValues {
    /** The label of a base workspace's review status; an unknown status shows as it comes. */
    fun baseStatus(status: String): String = when (status) {
        "draft" -> "Borrador"
        "submitted" -> "Enviada para aprobación"
        "active" -> "Activa"
        "changes_requested" -> "Cambios solicitados"
        "rejected" -> "Rechazada"
        "suspended" -> "Suspendida"
        else -> status
    }
}
