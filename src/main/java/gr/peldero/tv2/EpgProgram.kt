/*
 * One guide entry, holding start and stop both as Long values and as text.
 */
package gr.peldero.tv2

data class EpgProgram(
    val channel: String,
    val title: String,
    val description: String,
    val category: String,
    val source: String,
    val start: Long,
    val stop: Long,
    val startIso: String,
    val stopIso: String
)
