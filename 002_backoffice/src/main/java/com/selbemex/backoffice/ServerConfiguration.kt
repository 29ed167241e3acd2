package com.selbemex.backoffice

object ServerConfiguration {
    val apiUrl: String = System.getenv("SELBEMEX_API_URL")
        ?.trimEnd('/')
        ?: "https://backoffice.example"
}
