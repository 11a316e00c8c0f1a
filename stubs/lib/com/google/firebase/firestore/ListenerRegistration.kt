// Stand-in for com.google.firebase.firestore.ListenerRegistration (Cloud Firestore, firebase-firestore):
// remove() stops the listener.
package com.google.firebase.firestore

interface ListenerRegistration {
    fun remove()
}
