package es.rentatec.decatransportes.model

/** Foto con nombre, tipo MIME y contenido. */
class MarketplacePhoto(
    val name: String,
    val mime: String,
    val bytes: ByteArray,
) {
    /**
     * Shows only the byte count, never the photo contents themselves.
     */
    override fun toString() = "MarketplacePhoto(name=$name, size=${bytes.size})"
}
