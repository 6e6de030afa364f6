package com.solrifen.theme.adapter

data class MainData(
    val title : String,
    val url : String,
    val p : String,
    val don : Int,
    val rating : Float = 4.8f,
    val time : Long
){}
