// Stand-in for com.google.firebase.firestore.CollectionReference (Cloud Firestore, firebase-firestore): a
// collection of the in-memory store. add() stores an object as its field map: a Map's entries, otherwise
// the object's public fields (a LatLng gives latitude and longitude).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.lang.reflect.Modifier

class CollectionReference internal constructor(private val store: FirebaseFirestore, internal val path: String) {
    fun document(documentPath: String): DocumentReference = DocumentReference(store, "$path/$documentPath")

    fun add(data: Any): Task<DocumentReference> {
        val id = store.add(path, fieldsOf(data))
        val result = TaskCompletionSource<DocumentReference>()
        result.setResult(DocumentReference(store, "$path/$id"))
        return result.task
    }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration = store.listen(path, null, listener)

    fun orderBy(field: String): Query = Query(store, path, field)

    /**
     * Firestore also maps getters and keeps null values as null fields; this reads only public
     * fields and drops nulls.
     */
    private fun fieldsOf(data: Any): Map<String, Any> {
        val fields = LinkedHashMap<String, Any>()
        if (data is Map<*, *>) {
            data.forEach { (k, v) -> if (k != null && v != null) fields[k.toString()] = v }
        } else {
            data.javaClass.fields.filter { !Modifier.isStatic(it.modifiers) }.forEach { field ->
                field.get(data)?.let { fields[field.name] = it }
            }
        }
        return fields
    }
}
