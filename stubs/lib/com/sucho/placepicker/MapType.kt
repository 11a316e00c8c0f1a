// Stand-in for com.sucho.placepicker.MapType (PlacePicker by sucho): the map kinds the app names.
package com.sucho.placepicker

enum class MapType { NORMAL }
