package com.renvavik.android.models

/**
 * One file unpacked from an archive: its path and whether it is a directory.
 */
data class FileEntry(val path: String, val isDirectory: Boolean)
