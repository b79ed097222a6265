/*
 * Loads app content from a Firebase Realtime Database through one root reference held in a
 * companion object, so callers use these methods without creating an instance. Most readers attach
 * a one-shot listener to a child node and turn each child into a model by writing its value to
 * JSON with the shared Gson and parsing it back. They then pass the whole list to onSuccess, or
 * pass a message string to onError. The section reader keeps its listener attached, so its
 * callback can run again. The subscription methods read and write one string under a key taken
 * from stored preferences.
 */
package com.renvavik.android.utils

import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import com.renvavik.android.activities.log
import com.renvavik.android.models.Article
import com.renvavik.android.models.Event
import com.renvavik.android.models.Section
import com.renvavik.android.models.WhatsNewEntry

class Network {

    companion object {
        internal val gson = Gson()

        /**
         * The reference is the database root at the configured URL and is created once, when the
         * companion is first initialised.
         */
        private val firebaseDB = FirebaseDatabase.getInstance(Config.prodUrl).reference

        fun saveNewUser(user: User) {
            // push() adds a child with a newly generated key, so calling this twice with the same
            // user stores two records.
            firebaseDB.child("users").push().setValue(user)
        }


        fun getNews( onSuccess: (ArrayList<Article>) -> Unit, onError: (String) -> Unit) {
            firebaseDB.child("news").addListenerForSingleValueEvent(FirebaseCallback({ dataSnapshot ->
                val articles = ArrayList<Article>()
                for (snapshot in dataSnapshot.children){
                    // The JSON round trip maps the snapshot's untyped map of fields onto Article's
                    // properties by name.
                    articles.add(gson.fromJson(gson.toJson(snapshot.value),Article::class.java))
                }
                onSuccess(articles)
            }, {
                onError(it?.message ?: "Unknown error")
            }))

        }

        fun getWhatsNews( onSuccess: (ArrayList<WhatsNewEntry>) -> Unit, onError: (String) -> Unit) {
            firebaseDB.child(Config.whatsNewRoot).addListenerForSingleValueEvent(FirebaseCallback({ dataSnapshot ->
                val entries = ArrayList<WhatsNewEntry>()
                for (snapshot in dataSnapshot.children){
                    val entry = gson.fromJson(gson.toJson(snapshot.value), WhatsNewEntry::class.java)

                    entry?.let {
                        // Children with no key or no target are skipped without being reported.
                        if (snapshot.key == null || entry.`for` == null) return@let

                        // The child key becomes the numeric id, so a key of "12" gives id 12, and
                        // a key that is not numeric throws inside this callback.
                        entry.id = snapshot.key?.toInt() ?: 0

                        // Keep entries with no target or whose target includes "a"
                        if (entry.`for` == "" || entry.`for`!!.contains("a"))  {
                            entries.add(entry)
                        }

                    }
                }
                onSuccess(entries)
            }, {
                onError(it?.message ?: "Unknown error")
            }))

        }

        fun getTips( onSuccess: (ArrayList<Tip>) -> Unit, onError: (String) -> Unit) {
            firebaseDB.child(Config.tipsRoot).addListenerForSingleValueEvent(FirebaseCallback({ dataSnapshot ->
                val tips = ArrayList<Tip>()
                for (snapshot in dataSnapshot.children){
                    val tip = gson.fromJson(gson.toJson(snapshot.value),Tip::class.java)
                    // The key is checked only after parsing, so a keyless child is still parsed
                    // and then dropped.
                    snapshot.key ?: continue
                    tip?.let { tips.add(it) }
                }
                onSuccess(tips)
            }, {
                onError(it?.message ?: "Unknown error")
            }))

        }

        fun getEvents( onSuccess: (ArrayList<Event>) -> Unit, onError: (String) -> Unit) {
            firebaseDB.child("events").addListenerForSingleValueEvent(FirebaseCallback ({ dataSnapshot ->
                val events = ArrayList<Event>()
                for (snapshot in dataSnapshot.children){
                    events.add(gson.fromJson(gson.toJson(snapshot.value),Event::class.java))
                }
                 onSuccess(events)
             }, {
                onError(it?.message ?: "Unknown error")
             }))
        }

        /**
         * There is no error callback: on failure the message is only logged and onSuccess is never
         * called.
         */
        fun getAds(onSuccess: (ArrayList<Advert>) -> Unit ) {
            firebaseDB.child("adverts")
                .addListenerForSingleValueEvent(FirebaseCallback({ dataSnapshot ->
                    val ads  = ArrayList<Advert>()
                    for (snapshot in dataSnapshot.children){
                        val ad = Advert.fromSnapshot(snapshot)
                        ad?.let { ads.add(it) }
                    }
                    onSuccess(ads)
                }, {
                    log(it?.message ?: "Error getting ads")
                }))
        }


        fun startListeningForSections(onSuccess: (ArrayList<Section>)-> Unit, onError: (String) -> Unit) {
            // Unlike the other readers, this listener stays registered and is not removed here, so
            // onSuccess receives a fresh full list after every change under the node.
            firebaseDB.child(Config.sectionRoot).addValueEventListener(FirebaseCallback({ dataSnapshot ->
                    val sections = ArrayList<Section>()
                for (snapshot in dataSnapshot.children){
                    Section.fromSnapshot(snapshot)?.let { section ->
                        if (section.name == "Timer") {
                            section.index = 0
                        }
                        section.categories?.let {
                            // Null entries in the category list are dropped so that later code
                            // sees only real categories.
                            val filtered = it.filterNotNull()
                            section.categories = ArrayList(filtered)
                        }

                        // The index is the section's position among the kept sections, so the
                        // third section kept gets 2 and rejected snapshots leave no gaps.
                        section.index = sections.size
                        sections.add(section)
                    }
                }
                onSuccess(sections)
            }, {
                log(it)
                onError(it?.message ?: "Unknown error")
            }))
        }

        fun getEmailSubscription(onSuccess: (String)->Unit, onError: (String) -> Unit) {
            firebaseDB.child("subscriptions")
                .child(Prefs(App.applicationContext()).getSubscriptionID())
                .addListenerForSingleValueEvent(FirebaseCallback({
                    val email = it.value
                    // A missing or non-string value is reported through onSuccess as an empty
                    // string, not through onError.
                    if (email is String) {
                        onSuccess(email)
                    } else {
                        onSuccess("")
                    }
                }, { onError(it?.message ?: "Unknown error") }))
        }

        /**
         * setValue replaces whatever address is already stored under this subscription ID.
         */
        fun setEmailSubscription(emailAddress : String, onSuccess: ()->Unit, onError: (String) -> Unit) {
            firebaseDB.child("subscriptions")
                .child(Prefs(App.applicationContext()).getSubscriptionID())
                .setValue(emailAddress)
                .addOnSuccessListener {
                    onSuccess()
                }.addOnFailureListener {
                    // The failure's toString() is passed on, so the text includes the exception
                    // class name as well as its message.
                    onError(it.toString())
                }
        }
    }
}
