/*
 * Mutable settings for AdjustHelper.initialize; each field defaults to empty or false.
 */
package com.in96.games.utils

class AdjustHelperInitOptions {
    var isFirstLaunch: Boolean = false
    var appToken: String = ""
    var defaultChannelId: String = ""
    var defaultAuthority: String = ""
}
