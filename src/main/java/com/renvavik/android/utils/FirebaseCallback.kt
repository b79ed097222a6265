package com.renvavik.android.utils

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * A ValueEventListener made of two lambdas: onData gets each snapshot, onError the error of a
 * cancelled read.
 */
class FirebaseCallback(private val onData: (DataSnapshot) -> Unit, private val onError: (DatabaseError?) -> Unit) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        onData(snapshot)
    }

    override fun onCancelled(error: DatabaseError) {
        onError(error)
    }
}
