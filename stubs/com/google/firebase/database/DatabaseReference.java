/*
 * Stand-in for com.google.firebase.database.DatabaseReference (firebase-database isn't served): a path
 * in the local JSON tree. Listeners are called on the main thread; a value listener also hears each
 * later write at, above or below its path.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    private final LocalTree tree;
    private final List<String> path;

    DatabaseReference(LocalTree tree, List<String> path) {
        this.tree = tree;
        this.path = path;
    }

    /** pathString may hold several segments separated by "/". */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(LocalTree.split(pathString));
        return new DatabaseReference(tree, childPath);
    }

    /** A child under a new unique key; keys made later sort after earlier ones. */
    public DatabaseReference push() {
        return child(tree.newKey());
    }

    /** value is stored as Gson writes it (maps, lists, strings, numbers, booleans); null removes the node. */
    public Task<Void> setValue(Object value) {
        return tree.write(path, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        tree.read(path, listener, false);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        tree.read(path, listener, true);
        return listener;
    }
}
