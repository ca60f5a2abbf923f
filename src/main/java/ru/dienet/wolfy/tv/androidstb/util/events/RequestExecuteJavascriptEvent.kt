package ru.dienet.wolfy.tv.androidstb.util.events

/** Asks the page to run [script]. */
data class RequestExecuteJavascriptEvent(val script: String)
