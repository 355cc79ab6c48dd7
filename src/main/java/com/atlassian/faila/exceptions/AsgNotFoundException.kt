/*
 * Marker exception with no message, recognised by callers only through its type.
 */
package com.atlassian.faila.exceptions

class AsgNotFoundException: Exception()
