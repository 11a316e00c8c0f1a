// Stand-in for com.google.firebase.firestore.EventListener (Cloud Firestore, firebase-firestore).
package com.google.firebase.firestore

interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}
