package es.rentatec.decatransportes.ui

// Wraps the tile column into [0, 2^zoom) so that tiles repeat across the antimeridian.
private fun tileKey(zoom: Int, tile: VisibleTile): String {
    val limit = 1 shl zoom
    // Kotlin % keeps the sign, so x = -1 at zoom 2 gives 3.
    return "$zoom/${(tile.x % limit + limit) % limit}/${tile.y}"
}
