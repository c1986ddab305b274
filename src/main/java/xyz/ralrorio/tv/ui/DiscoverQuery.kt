/*
 * Turns optional listing filters into the string map sent with a section request.
 */
package xyz.ralrorio.tv.ui

import xyz.ralrorio.tv.data.FilterOption

/** Genre, country, year and order filters for a section listing. */
data class DiscoverQuery(
    val genre: FilterOption? = null,
    val country: FilterOption? = null,
    val years: YearRange? = null,
    val order: String = "popular",
) {
    /**
     * True once any filter is set or the order differs from the default "popular".
     */
    val active get() = genre != null || country != null || years != null || order != "popular"
    /**
     * Section, order and page are always present. Genre and country add their ids only when
     * chosen, and year bounds appear only when years is set.
     */
    fun params(section: String, page: Int): Map<String, String> = buildMap {
        put("section", section); put("order", order); put("page", page.toString())
        genre?.let { put("genre", it.id.toString()) }
        country?.let { put("country", it.id.toString()) }
        years?.from?.let { put("yearFrom", it.toString()) }
        years?.to?.let { put("yearTo", it.toString()) }
    }
}
