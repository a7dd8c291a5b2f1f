/*
 * Mirrors five server resource lists (lands, districts, fields, tractors, inventory) into local
 * DAO tables and exposes the stored rows as flows. Each sync method fetches one list from the API
 * and maps each response item into a local entity. It then clears that table, inserts the fresh
 * list and returns the mapped list wrapped in ResourceResult. Collectors of the flow properties
 * see new data through the DAO after a sync, not through the sync's return value. syncAllResources
 * runs the five syncs in sequence and reports the first error in that order.
 */
package com.example.farmdairy.repository

import com.example.farmdairy.api.ApiService
import com.example.farmdairy.data.District
import com.example.farmdairy.data.DistrictDao
import com.example.farmdairy.data.Field
import com.example.farmdairy.data.FieldDao
import com.example.farmdairy.data.InventoryDao
import com.example.farmdairy.data.InventoryItem
import com.example.farmdairy.data.Land
import com.example.farmdairy.data.LandDao
import com.example.farmdairy.data.Tractor
import com.example.farmdairy.data.TractorDao

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow

class ResourcesRepository(
    private val apiService: ApiService,
    private val landDao: LandDao,
    private val districtDao: DistrictDao,
    private val fieldDao: FieldDao,
    private val tractorDao: TractorDao,
    private val inventoryDao: InventoryDao
) {
    /**
     * Each flow is obtained once, when the repository is built, and every collector of the
     * property shares that same Flow instance.
     */
    val lands: Flow<List<Land>> = landDao.getAllLands()
    val districts: Flow<List<District>> = districtDao.getAllDistricts()
    val fields: Flow<List<Field>> = fieldDao.getAllFields()
    // Same source as allTractors; no activity filter is applied
    val activeTractors: Flow<List<Tractor>> = tractorDao.getAllTractors()
    val allTractors: Flow<List<Tractor>> = tractorDao.getAllTractors()
    /**
     * Like activeTractors, this takes the DAO's unfiltered full list.
     */
    val activeInventory: Flow<List<InventoryItem>> = inventoryDao.getAllInventory()

    suspend fun syncLands(): ResourceResult<List<Land>> {
        return try {
            val response = apiService.getLands()
            if (response.isSuccessful) {
                // A successful response with a null body counts as an empty list, so the table is
                // emptied and Success carries an empty list.
                val serverList = response.body() ?: emptyList()
                val entities = serverList.map { 
                    Land(it.id, it.name, it.description, it.createdAt) 
                }
                // Deleting before inserting replaces the table wholesale, so rows no longer sent
                // by the server disappear locally instead of lingering.
                landDao.deleteAll()
                landDao.insertAll(entities)
                ResourceResult.Success(entities)
            } else {
                // A non-2xx status leaves the table as it was and embeds the status code, for
                // example "Failed to sync lands: 500".
                ResourceResult.Error("Failed to sync lands: ${response.code()}")
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the calling coroutine stops. Any other exception,
            // including one from the DAO calls, becomes an Error labelled as a network error.
            if (e is CancellationException) throw e
            ResourceResult.Error("Network error: ${e.message}")
        }
    }

    /**
     * Emissions reflect whatever the most recent syncDistricts stored.
     */
    fun getDistrictsByLandId(landId: Int): Flow<List<District>> {
        return districtDao.getDistrictsByLandId(landId)
    }

    suspend fun syncDistricts(): ResourceResult<List<District>> {
        return try {
            val response = apiService.getDistricts()
            if (response.isSuccessful) {
                val entities = (response.body() ?: emptyList()).map {
                    // landName is copied from the district response, so it keeps the value from
                    // the last district sync even if a later land sync renames the land.
                    District(it.id, it.landId, it.landName, it.name, it.description, it.createdAt)
                }
                districtDao.deleteAll()
                districtDao.insertAll(entities)
                ResourceResult.Success(entities)
            } else {
                ResourceResult.Error("Failed to sync districts: ${response.code()}")
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ResourceResult.Error("Network error: ${e.message}")
        }
    }

    fun getFieldsByLandId(landId: Int): Flow<List<Field>> {
        return fieldDao.getFieldsByLandId(landId)
    }

    fun getFieldsByDistrictId(districtId: Int): Flow<List<Field>> {
        return fieldDao.getFieldsByDistrictId(districtId)
    }

    suspend fun syncFields(): ResourceResult<List<Field>> {
        return try {
            val response = apiService.getFields()
            if (response.isSuccessful) {
                 val entities = (response.body() ?: emptyList()).map { 
                     // Field carries both parent ids and their names as sent by the server. The
                     // district and land filters above query these stored columns.
                     Field(it.id, it.landId, it.landName, it.districtId, it.districtName, it.name, it.areaHectares, it.description, it.createdAt) 
                 }
                 fieldDao.deleteAll()
                 fieldDao.insertAll(entities)
                 ResourceResult.Success(entities)
            } else {
                 ResourceResult.Error("Failed to sync fields: ${response.code()}")
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ResourceResult.Error("Network error: ${e.message}")
        }
    }

    suspend fun syncInventory(): ResourceResult<List<InventoryItem>> {
        return try {
            val response = apiService.getInventory()
            if (response.isSuccessful) {
                val entities = (response.body() ?: emptyList()).map {
                    InventoryItem(it.id, it.name, it.type, it.model, it.workingWidth, it.createdAt)
                }
                inventoryDao.deleteAll()
                inventoryDao.insertAll(entities)
                ResourceResult.Success(entities)
            } else {
                ResourceResult.Error("Failed to sync inventory: ${response.code()}")
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ResourceResult.Error("Network error: ${e.message}")
        }
    }

    suspend fun syncTractors(): ResourceResult<List<Tractor>> {
        return try {
            val response = apiService.getTractors()
            if (response.isSuccessful) {
                val entities = (response.body() ?: emptyList()).map {
                    // Tractors store landId and landName from the server, so a tractor can
                    // reference a land the local lands table does not yet hold.
                    Tractor(it.id, it.name, it.model, it.registrationNumber, it.landId, it.landName, it.createdAt)
                }
                tractorDao.deleteAll()
                tractorDao.insertAll(entities)
                ResourceResult.Success(entities)
            } else {
                ResourceResult.Error("Failed to sync tractors: ${response.code()}")
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ResourceResult.Error("Network error: ${e.message}")
        }
    }

    suspend fun syncAllResources(): ResourceResult<Unit> {
        return try {
            // All five syncs run one after another even if an earlier one fails. Tables that
            // synced successfully stay replaced even when the overall result is Error.
            val landsResult = syncLands()
            val districtsResult = syncDistricts()
            val fieldsResult = syncFields()
            val tractorsResult = syncTractors()
            val inventoryResult = syncInventory()
            
            // Check if any failed
            if (landsResult is ResourceResult.Error) return landsResult
            // Only the first error in this order is returned. If districts and tractors both fail,
            // the caller sees the districts message and the tractors message is dropped.
            if (districtsResult is ResourceResult.Error) return districtsResult
            if (fieldsResult is ResourceResult.Error) return fieldsResult
            if (tractorsResult is ResourceResult.Error) return tractorsResult
            if (inventoryResult is ResourceResult.Error) return inventoryResult
            
            // Success is returned only when all five individual results are Success.
            ResourceResult.Success(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ResourceResult.Error("Failed to sync resources: ${e.message}")
        }
    }
}
