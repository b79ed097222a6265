package com.renvavik.android.fragments

/**
 * Implemented by an activity that wants to hear about GenericDialog's primary button.
 */
interface IGenericDialog {
    fun primaryButtonTapped()
}
