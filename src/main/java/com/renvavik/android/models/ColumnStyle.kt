package com.renvavik.android.models

/**
 * How the generator may fill a column: from either bag, randoms only, blocks only, or not at all.
 */
enum class ColumnStyle {
    EITHER, RANDOMS, BLOCK, NONE
}
