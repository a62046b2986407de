package com.renbelio.unitv.utils

import android.net.Uri

object Xkdiu98e76ad {
    // Whether the address is a well-formed https address
    fun a(url: String): Boolean {
        val uri = Uri.parse(url)
        return uri.scheme == "https" && !uri.host.isNullOrEmpty()
    }
}
