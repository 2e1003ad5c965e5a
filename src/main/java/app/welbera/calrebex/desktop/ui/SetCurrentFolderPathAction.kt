package app.welbera.calrebex.desktop.ui

import androidx.compose.runtime.MutableState

/**
 * Click action that navigates the browser to the given sub path.
 *
 * Flow:
 * Update the current folder path state to fullSubPath.
 */
fun invoke(fullSubPath: String, currentFolderPath: MutableState<String>) {
    // Update path tracking variable
    currentFolderPath.value = fullSubPath
}
