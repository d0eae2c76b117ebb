/*
 * Holds string keys for the channel id, utm source, deferred deep link parts and attribution
 * fields, plus the default utm_source value "Organic".
 */
package com.in96.games.utils

object Constants {
    
    // Channel ID configuration
    const val CHANNEL_ID_KEY = "channel_id"
    const val DEFAULT_UTM_SOURCE = "Organic"
    const val UTM_SOURCE_KEY = "utm_source"
    
    // Deferred deep link keys
    const val DEFERRED_URL = "deferred_url"
    const val DEFERRED_DEEP = "deferred_deep"
    const val DEFERRED_QUERY = "deferred_query"
    
    // Attribution fields
    const val CAMPAIGN = "campaign"
    const val ADGROUP = "adgroup"
    const val NETWORK = "network"
}
