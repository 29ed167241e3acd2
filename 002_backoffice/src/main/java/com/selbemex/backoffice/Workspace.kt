package com.selbemex.backoffice

private enum class Workspace(val label: String) {
    Administrator("Administrador"),
    ZoneAdministrator("Administrador zonal"),
    OperationalBase("Base operativa")
}
