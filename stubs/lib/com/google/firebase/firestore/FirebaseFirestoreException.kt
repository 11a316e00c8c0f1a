// Stand-in for com.google.firebase.firestore.FirebaseFirestoreException (Cloud Firestore,
// firebase-firestore). The in-memory store never fails, so it is only handed on as null.
package com.google.firebase.firestore

/**
 * Firestore's exception also takes a Code; this one takes only the message.
 */
class FirebaseFirestoreException(message: String) : Exception(message)
