// Stand-in for com.google.firebase.firestore.QueryDocumentSnapshot (Cloud Firestore, firebase-firestore):
// a document's fields.
package com.google.firebase.firestore

class QueryDocumentSnapshot internal constructor(val data: Map<String, Any>)
