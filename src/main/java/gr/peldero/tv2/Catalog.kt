/*
 * Holds the latest channels, radio stations and catalog timestamp in volatile fields, and its
 * lookups scan whichever list is current.
 */
package gr.peldero.tv2

/** In-process catalog. */
object Catalog {
    @Volatile var channels: List<Channel> = emptyList()
    @Volatile var radio: List<RadioStation> = emptyList()
    @Volatile var updated: String = ""

    /**
     * Returns the first match, so with duplicate ids the earlier channel wins. A null id matches
     * nothing.
     */
    fun byId(id: String?): Channel? = channels.firstOrNull { it.id == id }
    fun playable(): List<Channel> = channels.filter { it.playable }
}
