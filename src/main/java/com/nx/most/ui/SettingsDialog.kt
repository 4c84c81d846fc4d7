package com.nx.most.ui

/**
 * Each entry names one settings dialog; at most one opens at a time.
 */
private enum class SettingsDialog {
    DNS,
    THEME,
    CRASH,
    ROUTING,
    LOG_LEVEL,
    SUB_CLIENT,
    LICENSES
}
