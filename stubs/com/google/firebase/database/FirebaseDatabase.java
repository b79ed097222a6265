/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase (firebase-database isn't served). The URL
 * names no host here: every URL opens the one local JSON tree (LocalTree, which says how its file is set).
 */
package com.google.firebase.database;

import java.util.ArrayList;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final DatabaseReference reference = new DatabaseReference(new LocalTree(), new ArrayList<>());

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return reference;
    }
}
