/*
 * Holds one theme entry parsed from the catalog, later sorted by time.
 */
package com.solrifen.theme.adapter

data class MainData(
    val title : String,
    val url : String,
    val packageName : String,
    val downloads : Int,
    val rating : Float = 4.8f,
    val time : Long
){}
