/*
 * An immutable record of one radio station, which RadioAdapter reads for row text and logo.
 */
package gr.peldero.tv2

data class RadioStation(
    val id: String,
    val name: String,
    val area: String,
    val place: String,
    val category: String,
    val frequency: Double?,
    val bitrate: Int,
    val codec: String,
    val hq: Boolean,
    val popular: Boolean,
    val logo: String,
)
