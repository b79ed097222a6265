/*
 * Stand-in for com.google.firebase.database.DatabaseError (firebase-database isn't served): why a read of
 * the local JSON tree failed (its file could not be read or parsed).
 */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
