/*
 * Splash screen that sends a user who is not logged in to Login, and otherwise preloads the app's
 * data before opening Dashboard. If no profile is stored, fetchProfile loads it fresh and then
 * calls fetchInfo. fetchInfo starts one App.fetchApplicationData request per data type, each with
 * a FetchEvents callback that fills a field or an App setter, first from cache in whileFetching
 * and then from new data in doneFetching. All callbacks share the end and fetched counters: each
 * whileFetching raises end, each doneFetching raises fetched, and updateUi shows their ratio. The
 * callback that makes the two counters equal calls goHome, which packs the data through
 * setApplicationData and starts Dashboard.
 */
package com.dralelix

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import com.dralelix.actions.FetchEvents
import com.dralelix.ini.Constant.App
import com.jallebex.twirrylibrary.JallebexBaseActivity

import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The fields below collect cached and fresh results from the fetch callbacks; setApplicationData
 * reads them once every fetch has finished.
 */
class Splash : JallebexBaseActivity() {
    /**
     * Material types list; a cache result replaces it only when the cache is non-empty, while new
     * data always replaces it.
     */
    var servicesSelection = JSONArray()
    /**
     * Built by setApplicationData and handed to App.saveClassData for the next screen.
     */
    private var userAppData = JSONObject()
    private var orders = JSONArray()
    private var deliveries = JSONArray()
    private var vehicles = JSONArray()
    private var transactions = JSONArray()
    private var selling = JSONArray()
    /**
     * Stays "0" when neither the cached entry nor new data supplies a balance.
     */
    var balance = "0"
    // Number of started fetches and number of finished ones; home opens once they match
    var end = 0
    var fetched = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        initialize()
    }

    private fun initialize() {
        App.initProgress(this)
        if (App.userIsNotLoggedIn(this)) {
            startActivity(Intent(this, Login::class.java))
            finish()
        } else {
            // A stored profile lets fetchInfo start at once; without one, fetchProfile must load
            // it from the network before anything that reads roles can run.
            val loggedIn: Boolean = App.profileIsAvailable(this)
            if (loggedIn) {
                fetchInfo()
            } else if (!loggedIn) {
               fetchProfile()
            }
        }
    }

    private fun fetchProfile() {
        // refresh = true with cached = false asks for fresh profile data rather than a cached
        // copy.
        App.fetchApplicationData(App.Type.PROFILE, object : FetchEvents {
            override fun whileFetching(oldCache: JSONArray) {}
            override fun doneFetching(newData: Boolean, appData: App.AppData) {
                if (newData) {
                    try {
                        // The profile must be in App.user before fetchInfo runs, because fetchInfo
                        // reads its roles. Without it, fetchInfo is not called and the error shows.
                        App.user = appData.data.getJSONObject("user")
                        fetchInfo()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        App.showError(this@Splash, App.AppData())
                    }
                } else {
                    // On a failed fetch the error is shown and no navigation happens, so the user
                    // stays on the splash screen.
                    App.showError(this@Splash, appData)
                }
            }
        }, this, refresh = true, cached = false)
    }

    private fun fetchInfo() {
        // Counts fetchInfo itself as one pending step, matched by the fetched++ at the end of the
        // method. This keeps the counters apart while requests are still being launched, provided
        // each request's whileFetching runs before its doneFetching. It also keeps end at least 1,
        // so updateUi never divides by zero.
        end++
        if (App.user.length() == 0) {
            // Reloads the profile when App.user is empty. Cache entry 0 becomes the user at first,
            // and a successful fetch replaces it with the "user" object.
            App.fetchApplicationData(App.Type.PROFILE, object : FetchEvents {
                override fun whileFetching(oldCache: JSONArray) {
                    end++
                    if (oldCache.length() > 0) {
                        App.user = oldCache.getJSONObject(0)
                    }
                }

                override fun doneFetching(newData: Boolean, appData: App.AppData) {
                    fetched++
                    if (newData) {
                        App.user = appData.data.getJSONObject("user")
                    }
                    updateUi()
                    if (fetched == end) {
                        goHome()
                    }
                }
            }, this, cached = true)
        }
            // Deliveries and sellings are fetched only for users holding the XDRI role. For other
            // users, deliveries and selling stay empty arrays.
            if (App.hasRole("XDRI", App.user.getJSONArray("roles"))) {
                App.fetchApplicationData(App.Type.DELIVERIES, object : FetchEvents {
                    override fun whileFetching(oldCache: JSONArray) {
                        end++
                        deliveries = oldCache
                    }
                    override fun doneFetching(newData: Boolean, appData: App.AppData) {
                        fetched++
                        if (newData) {
                            deliveries = appData.data.getJSONArray("loadRequests")
                        }
                        updateUi()
                        if (fetched == end) {
                            goHome()
                        }
                    }
                }, this, cached = true)

                // Sellings skip the cache. A fresh but empty loadRequests list leaves the cached
                // selling list in place instead of clearing it.
                App.fetchApplicationData(App.Type.SELLINGS, object : FetchEvents {
                    override fun whileFetching(oldCache: JSONArray) {
                        end++
                        selling = oldCache
                    }

                    override fun doneFetching(newData: Boolean, appData: App.AppData) {
                        fetched++
                        if (newData) {
                            if (appData.data.getJSONArray("loadRequests").length() > 0) {
                                selling = appData.data.getJSONArray("loadRequests")
                            }
                        }
                        updateUi()
                        if (fetched == end) {
                            goHome()
                        }
                    }
                }, this, cached = false)
            }

            // Orders are needed for the summary, for the five-item preview and for lastOrder in
            // setApplicationData.
            App.fetchApplicationData(App.Type.ORDERS, object : FetchEvents {
                override fun whileFetching(oldCache: JSONArray) {
                    end++
                    orders = oldCache
                }

                override fun doneFetching(newData: Boolean, appData: App.AppData) {
                    fetched++
                    if (newData) {
                        orders = appData.data.getJSONArray("orders")
                    }
                    updateUi()
                    if (fetched == end) {
                        goHome()
                    }
                }
            }, this, cached = true)

            // The cached form is an array whose first object holds "balance", while fresh data
            // carries "balance" at the top level.
            App.fetchApplicationData(App.Type.BALANCE, object : FetchEvents {
                override fun whileFetching(oldCache: JSONArray) {
                    end++
                    if (oldCache.length() > 0) {
                        balance = oldCache.getJSONObject(0).getString("balance")
                    }
                }

                override fun doneFetching(newData: Boolean, appData: App.AppData) {
                    if (newData) {
                        balance = appData.data.getString("balance")
                    }
                    fetched++
                    updateUi()
                    if (fetched == end) {
                        goHome()
                    }
                }
            }, this, cached = true)

            App.fetchApplicationData(App.Type.WALLET_TRANSACTIONS, object : FetchEvents {
                override fun whileFetching(oldCache: JSONArray) {
                    end++
                    transactions = oldCache
                }

                override fun doneFetching(newData: Boolean, appData: App.AppData) {
                    fetched++
                    if (newData) {
                        transactions = appData.data.getJSONArray("transactions")
                    }
                    updateUi()
                    if (fetched == end) {
                        goHome()
                    }
                }
            }, this, cached = true)

            // Addresses go straight into App through its setter instead of into a field of this
            // activity.
            App.fetchApplicationData(App.Type.ADDRESSES, object : FetchEvents {
                override fun whileFetching(oldCache: JSONArray) {
                    end++
                    App.setAddresses(oldCache)
                }

                override fun doneFetching(newData: Boolean, appData: App.AppData) {
                    fetched++
                    if (newData) {
                        App.setAddresses(appData.data.getJSONArray("sites"))
                    }
                    updateUi()
                    if (fetched == end) {
                        goHome()
                    }
                }
            }, this, cached = false)
            // Transport locations are stored through their own App setter, read from "locations"
            // in fresh data.
            App.fetchApplicationData(App.Type.ADDRESSES_TRANSPORT, object : FetchEvents {
                override fun whileFetching(oldCache: JSONArray) {
                    end++
                    App.setAddressesTransport(oldCache)
                }

                override fun doneFetching(newData: Boolean, appData: App.AppData) {
                    fetched++
                    if (newData) {
                        App.setAddressesTransport(appData.data.getJSONArray("locations"))
                    }
                    updateUi()
                    if (fetched == end) {
                        goHome()
                    }
                }
            }, this, cached = false)

            App.fetchApplicationData(App.Type.TYPES, object : FetchEvents {
                override fun whileFetching(oldCache: JSONArray) {
                    end++
                    if (oldCache.length() > 0) {
                        servicesSelection = oldCache
                    }
                }

                override fun doneFetching(newData: Boolean, appData: App.AppData) {
                    fetched++
                    if (newData) {
                        // Each fresh material type starts a SUB fetch with its id as the only
                        // parameter. Those callbacks ignore the returned data and only move the
                        // counters, so all sub-fetches must finish before goHome can run.
                        servicesSelection = appData.data.getJSONArray("materialTypes")
                        var i = 0
                        val length = servicesSelection.length()
                        while (i < length) {
                            val subParams = HashMap<String, String>()
                            subParams["id"] = servicesSelection.getJSONObject(i).getString("id")
                            App.fetchApplicationData(App.Type.SUB, object : FetchEvents {
                                override fun whileFetching(oldCache: JSONArray) {
                                    end++
                                }

                                override fun doneFetching(newData: Boolean, appData: App.AppData) {
                                    fetched++
                                    updateUi()
                                    if (fetched == end) {
                                        goHome()
                                    }
                                }
                            }, this@Splash, params = JSONObject(subParams))
                            i++
                        }
                    }
                    // This check runs after the sub-fetches are launched. Any sub-fetch whose
                    // whileFetching has already raised end keeps goHome from firing here.
                    updateUi()
                    if (fetched == end) {
                        goHome()
                    }
                }
            }, this, cached = false)

            // Closes the step counted by the end++ at the top. If every request has already
            // finished by this point, this is where goHome is reached.
            updateUi()
        fetched++
        if (fetched == end) {
            goHome()
        }

    }

    fun updateUi() {
        runOnUiThread(object : Runnable {
            override fun run() {
                // Integer division truncates the percentage. For example, fetched = 3 and end = 8
                // give 300 / 8 = 37, shown as "37%".
                findViewById<TextView>(R.id.loading).text =
                    getString(R.string.loading, (fetched * 100 / end).toString() + "%")
            }
        })
    }

    private fun setApplicationData() {
        // The selection is built from the TYPES rows held in the local database, not from
        // servicesSelection.
        val selection = App.setSelection(App.getDbData(this, App.Type.TYPES), this)
        val profile = HashMap<String, String>()
        // App.user must contain fname, lname, phone, email and roles, because the org.json getters
        // throw JSONException when a key is missing, and nothing here catches it.
        val name = getString(R.string.full_name, App.user.getString("fname"), App.user.getString("lname"))
        profile["full_name"] = name
        val phone = App.user.getString("phone")
        profile["phone"] = phone
        val email = App.user.getString("email")
        profile["email"] = email
        profile["balance"] = balance
        val roles = App.user.getJSONArray("roles")
        userAppData.put("roles", roles)
        userAppData.put("profile", JSONObject(profile))
        // For XTON users, vehicles comes from the trucks array in the details of the first role
        // whose code equals the truck-owner code. Otherwise it stays an empty array and the
        // summary counts no vehicles.
        if (App.hasRole("XTON", roles)) {
            for (index in 0 until roles.length()) {
                val role = roles.getJSONObject(index)
                if (role.getString("code") == App.roleCode(App.Roles.TRUCK_OWNER)) {
                    vehicles = role.getJSONObject("details").getJSONArray("trucks")
                    break;
                }
            }
        }
        // The summary is computed from the full lists, before limitTo cuts the previews below.
        userAppData.put("summary", App.getSummary(this@Splash, orders, deliveries, vehicles))

        userAppData.put("selection", selection)
        // Each preview list is cut to five entries. With 12 orders, only five of them are stored
        // under "orders".
        userAppData.put("orders", App.limitTo(5, orders))
        userAppData.put("transactions", App.limitTo(5, transactions))
        userAppData.put("deliveries", App.limitTo(5, deliveries))
        userAppData.put("selling", App.limitTo(5, selling))
        // The first element of each list becomes the latest item, and an empty object stands in
        // when the list is empty.
        userAppData.put("lastOrder", if (orders.length() > 0) orders.getJSONObject(0) else JSONObject())
        userAppData.put("lastRequest", if (deliveries.length() > 0) deliveries.getJSONObject(0) else JSONObject())
        App.saveClassData(this@Splash, userAppData)
    }

    /**
     * The fetch callbacks that reach this call are not assumed to run on the main thread, so
     * Dashboard is started and the splash finished through runOnUiThread after the data is saved.
     */
    fun goHome() {
        setApplicationData()
        runOnUiThread(object : Runnable {
            override fun run() {
                startActivity(Intent(this@Splash, Dashboard::class.java))
                finish()
            }
        })

    }
}
