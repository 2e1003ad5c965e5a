package app.welbera.calrebex.desktop.ui

import androidx.compose.runtime.MutableState

/**
 * Click action that navigates the browser to the given sub path.
 */
fun setCurrentFolderPath(fullSubPath: String, currentFolderPath: MutableState<String>) {
    // Update path tracking variable
    currentFolderPath.value = fullSubPath
}
