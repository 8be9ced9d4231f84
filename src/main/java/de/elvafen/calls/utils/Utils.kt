package de.elvafen.calls.utils

import kotlin.text.Regex

// Quoted input only loses its quotes; anything else loses spaces, slashes and parentheses.
fun normalisePhoneNumber(string: String ) : String =
    if( string.length > 1 && string.startsWith('"') && string.endsWith('"') ) string.substring(1,string.length-1)
    else if( string.length > 1 && string.startsWith('\'') && string.endsWith('\'') ) string.substring(1,string.length-1)
    else string.replace( Regex("[ /()]"), "")
