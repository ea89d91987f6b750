package gr.peldero.tv2

/**
 * One channel entry.
 * kind is one of: "hls" (has stream url(s)), "external" (web page),
 * "embed" (embedded player), "none" (nothing to play).
 */
data class Channel(
    val id: String,
    val name: String,
    val category: String,
    val group: String,
    val logo: String, // relative path under baseUrl, "" if none
    val page: String,
    val source: String,
    val kind: String,
    val urls: List<String>,
    val headers: Map<String, String>,
    val external: String,
    val embed: String,
    val note: String,
    val hd: Boolean,
    val alive: Boolean,
    val height: Int,
) {
    /**
     * Only "hls" with at least one url or "embed" with a non-blank embed counts; "external" and
     * "none" never play, and alive is not consulted.
     */
    val playable: Boolean get() = (kind == "hls" && urls.isNotEmpty()) || (kind == "embed" && embed.isNotBlank())

    /** Path of this channel's stream on the backend. */
    val proxiedPath: String get() = "/stream/$id"
}
