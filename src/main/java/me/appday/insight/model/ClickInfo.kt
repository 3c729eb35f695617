/*
 * Mutable holder for a click's transaction id, campaign and ad attribution fields; every field is
 * nullable and defaults to null, so an instance can start empty and be filled in later.
 */
package me.appday.insight.model

data class ClickInfo(var transactionId: String? = null,
                     var campaign: String? = null,
                     var ad_c_id: String? = null,
                     var ad_adset_id: String? = null,
                     var ad_ad: String? = null,
                     var ad_ad_type: String? = null,
                     var ad_siteid: String? = null,
                     var ad_sub_siteid: String? = null,
                     var ad_sub1: String? = null,
                     var ad_sub2: String? = null,
                     var ad_sub3: String? = null,
                     var ad_sub4: String? = null,
                     var ad_sub5: String? = null
)
