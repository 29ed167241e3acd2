/*
 * Lists the three workspaces, each with its Spanish display label.
 */
package com.selbemex.backoffice

internal enum class Workspace(val label: String) {
    Administrator("Administrador"),
    ZoneAdministrator("Administrador zonal"),
    OperationalBase("Base operativa")
}
