/*
 * Asks the user, through desktop choosers, for either one folder or several original files to
 * import.
 */
package es.rentatec.decatransportes.ui

import es.rentatec.decatransportes.tachograph.TachographDesktopFiles

import java.io.File

internal suspend fun selectImportFiles(folder: Boolean): List<File> =
    if (folder) TachographDesktopFiles.chooseOriginalFolder().let {
        // A null folder result becomes an empty list, so callers treat both modes alike.
        if (it == null) emptyList() else listOf(it)
    } else TachographDesktopFiles.chooseOriginals()
