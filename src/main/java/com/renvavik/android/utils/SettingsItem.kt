package com.renvavik.android.utils

/**
 * One row of the settings list: a label, an optional second line (empty hides it), and either a
 * switch or a click action.
 */
data class SettingsItem (
    var text: String,
    var text2: String = "",
    var isSwitch: Boolean = false,
    var isChecked: Boolean = false,
    var onClick: () -> Unit = {}
)
