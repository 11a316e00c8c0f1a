package com.dralelix

import org.json.JSONObject

/**
 * The long-pressed truck row: the event that bound it, the truck's JSON and its adapter position.
 */
class LongClickAlert(val truckClick: DisplayProfileEvent, val data: JSONObject, val adapterPosition: Int)
