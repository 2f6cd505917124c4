/*
 * Keeps in-memory lists of saved vehicles and contractors for each module and company pair, newest
 * first and capped at 100. Seed methods replace a list with deduplicated input. Save methods
 * normalize the item, drop any match, insert it at the front and trim the list. Delete methods
 * remove matches. Every method is synchronized on the object, and readers receive a copied list
 * rather than the cached one.
 */
package es.rentatec.decatransportes.util

object FavoritesStore {
    private val vehicleCache = mutableMapOf<String, MutableList<SavedVehicle>>()
    private val contractorCache = mutableMapOf<String, MutableList<SavedContractor>>()

    /**
     * For companyId 42 this gives "<module name>:42", so one company keeps separate lists per
     * module.
     */
    private fun key(module: ProductModule, companyId: Long) = "${module.name}:$companyId"

    @Synchronized
    fun vehicles(module: ProductModule, companyId: Long): List<SavedVehicle> =
        vehicleCache[key(module, companyId)].orEmpty().toList()

    @Synchronized
    fun seedVehicles(module: ProductModule, companyId: Long, items: List<SavedVehicle>) {
        val compositeKey = key(module, companyId)
        // Keeps the first item for each trimmed, uppercased plate, then the first 100; the stored
        // plates themselves are not normalized here.
        vehicleCache[compositeKey] = items.distinctBy { it.plate.trim().uppercase() }.take(100).toMutableList()
    }

    @Synchronized
    fun saveVehicle(module: ProductModule, companyId: Long, vehicle: SavedVehicle) {
        val normalized = vehicle.copy(
            name = vehicle.name.trim(),
            plate = vehicle.plate.trim().uppercase(),
        )
        val list = vehicleCache.getOrPut(key(module, companyId)) { mutableListOf() }
        // Removing the same plate in any case first means re-saving moves the vehicle to the front
        // instead of duplicating it.
        list.removeAll { it.plate.equals(normalized.plate, ignoreCase = true) }
        // A blank plate still clears blank-plate entries but is never added.
        if (normalized.plate.isNotBlank()) {
            list.add(0, normalized)
        }
        // At most one item is added per call, so a 100-entry list becomes 101 and loses its oldest
        // entry.
        while (list.size > 100) {
            list.removeAt(list.lastIndex)
        }
    }

    @Synchronized
    fun deleteVehicle(module: ProductModule, companyId: Long, plate: String) {
        // Does nothing when no list exists yet for this key.
        vehicleCache[key(module, companyId)]?.removeAll { it.plate.equals(plate.trim(), ignoreCase = true) }
    }

    @Synchronized
    fun contractors(module: ProductModule, companyId: Long): List<SavedContractor> =
        contractorCache[key(module, companyId)].orEmpty().toList()

    @Synchronized
    fun seedContractors(module: ProductModule, companyId: Long, items: List<SavedContractor>) {
        val compositeKey = key(module, companyId)
        // Name and tax id together form the duplicate key, so one name with two tax ids stays as
        // two entries.
        contractorCache[compositeKey] = items.distinctBy {
            "${it.name.trim().lowercase()}|${it.taxId.trim().uppercase()}"
        }.take(100).toMutableList()
    }

    @Synchronized
    fun saveContractor(module: ProductModule, companyId: Long, contractor: SavedContractor) {
        val normalized = contractor.copy(
            name = contractor.name.trim(),
            taxId = contractor.taxId.trim().uppercase(),
            address = contractor.address.trim(),
        )
        val list = contractorCache.getOrPut(key(module, companyId)) { mutableListOf() }
        list.removeAll {
            it.name.equals(normalized.name, ignoreCase = true) &&
                it.taxId.equals(normalized.taxId, ignoreCase = true)
        }
        // A blank name is not stored, though matching entries are still removed.
        if (normalized.name.isNotBlank()) {
            list.add(0, normalized)
        }
        while (list.size > 100) {
            list.removeAt(list.lastIndex)
        }
    }

    @Synchronized
    fun deleteContractor(module: ProductModule, companyId: Long, contractor: SavedContractor) {
        // Fields of the given contractor are not trimmed before this comparison.
        contractorCache[key(module, companyId)]?.removeAll {
            it.name.equals(contractor.name, ignoreCase = true) &&
                it.taxId.equals(contractor.taxId, ignoreCase = true)
        }
    }
}
