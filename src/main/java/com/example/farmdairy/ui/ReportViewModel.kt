/*
 * Connects the UI to the report and resource repositories. Database-backed flows are exposed as
 * StateFlows that start as empty lists. Each one stays active while collected and for five seconds
 * after the last collector leaves. Each user action launches a coroutine in viewModelScope,
 * usually sets the shared uiState to Loading, calls a repository and maps its ReportResult to
 * Success or Error. Successful writes then call loadStatistics to refresh total hectares. Tasks
 * skip the repositories and call the API service directly, with their own loading flag. Every
 * operation writes the same uiState, so the coroutine that finishes last decides what the UI sees.
 */
package com.example.farmdairy.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.farmdairy.api.FieldEntryDto
import com.example.farmdairy.api.TaskDto
import com.example.farmdairy.data.District
import com.example.farmdairy.data.Field
import com.example.farmdairy.data.InventoryItem
import com.example.farmdairy.data.Land
import com.example.farmdairy.data.Report
import com.example.farmdairy.data.Tractor
import com.example.farmdairy.repository.ReportResult
import com.example.farmdairy.repository.ReportsRepository
import com.example.farmdairy.repository.ResourceResult
import com.example.farmdairy.repository.ResourcesRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ==================== REPORT VIEW MODEL ====================
 * ViewModel слой за управление на репорти, ресурси и задачи
 * Свързва UI с Repository
 */
class ReportViewModel(application: Application) : AndroidViewModel(application) {

    // ===== REPOSITORIES =====
    private val repository = ReportsRepository(application)
    /**
     * The resource repository reuses the API service and database held by the reports repository,
     * so both read and write the same client and tables.
     */
    private val resourcesRepository = ResourcesRepository(
        apiService = repository.apiService,
        landDao = repository.database.landDao(),
        districtDao = repository.database.districtDao(),
        fieldDao = repository.database.fieldDao(),
        tractorDao = repository.database.tractorDao(),
        inventoryDao = repository.database.inventoryDao()
    )

    // ===== REPORT DATA =====

    val reports: StateFlow<List<Report>> = repository.getLocalReports()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // ===== RESOURCES =====

    val lands: StateFlow<List<Land>> = resourcesRepository.lands
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val districts: StateFlow<List<District>> = resourcesRepository.districts
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val fields: StateFlow<List<Field>> = resourcesRepository.fields
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Only the flow the repository calls active is exposed; any filtering of tractors or inventory
     * happens upstream, not here.
     */
    val activeTractors: StateFlow<List<Tractor>> =
        resourcesRepository.activeTractors
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val activeInventory: StateFlow<List<InventoryItem>> = resourcesRepository.activeInventory
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // ===== LOADING STATES =====

    private val _uiState = MutableStateFlow<UiState>(UiState.Idle)
    /**
     * One status channel is shared by report, resource and task operations, and later writes
     * overwrite earlier ones. For example, a resource sync error can be replaced by a Success from
     * syncReports if that finishes afterwards.
     */
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * Holds 0.0 until the first getTotalHectares call returns. It changes only through
     * loadStatistics, never from the reports flow, so it lags until the next init, sync or
     * successful write.
     */
    private val _totalHectares = MutableStateFlow(0.0)
    val totalHectares: StateFlow<Double> = _totalHectares.asStateFlow()

    /**
     * Stays empty until loadTasks is called, because init does not load tasks. A failed reload
     * leaves the previous list in place.
     */
    private val _tasks = MutableStateFlow<List<TaskDto>>(emptyList())
    val tasks: StateFlow<List<TaskDto>> = _tasks.asStateFlow()

    /**
     * Kept apart from uiState so a task refresh does not replace the report status with Loading.
     */
    private val _tasksLoading = MutableStateFlow(false)
    val tasksLoading: StateFlow<Boolean> = _tasksLoading.asStateFlow()

    // ===== INITIALIZATION =====

    init {
        // Зареждане на данни при инициализация
        syncReports()
        // The launches run concurrently. syncReports sets Loading at once, while syncResources
        // writes uiState only on error.
        syncResources()
        // Gives an initial total from local data without waiting for the report sync, which calls
        // loadStatistics again when it succeeds.
        loadStatistics()
    }

    // ===== RESOURCE MANAGEMENT =====

    /**
     * Синхронизиране на ресурси (земи, трактори, оборудване)
     */
    fun syncResources() {
        viewModelScope.launch {
            // Only Error is handled. A successful resource sync leaves uiState untouched, so it
            // cannot overwrite the Loading or Success set by report operations.
            when (val result = resourcesRepository.syncAllResources()) {
                is ResourceResult.Error -> {
                    _uiState.value = UiState.Error("Грешка при зареждане на ресурси: ${result.message}")
                }
                else -> {
                    // Успешно зареждане, не правим нищо
                }
            }
        }
    }

    // ===== REPORT OPERATIONS =====

    /**
     * Синхронизиране на репорти
     */
    fun syncReports() {
        viewModelScope.launch {
            // Set before the suspending call so the UI shows progress. A Loading result from the
            // repository just keeps this state.
            _uiState.value = UiState.Loading
            when (val result = repository.syncReports()) {
                is ReportResult.Success -> {
                    _uiState.value = UiState.Success("Докладите са синхронизирани")
                    // Refreshes only after success, since the sync may have changed the local
                    // reports that the total is computed from.
                    loadStatistics()
                }
                is ReportResult.Error -> {
                    _uiState.value = UiState.Error(result.message)
                }
                is ReportResult.Loading -> {
                    _uiState.value = UiState.Loading
                }
            }
        }
    }

    /**
     * Добавяне на нов репорт
     */
    fun addReport(
        dateMillis: Long,
        tractor: String,
        operationType: String,
        land: String,
        hectares: Double,
        startEngineHours: Double?,
        endEngineHours: Double?,
        note: String?,
        inventory: String? = null,
        fuelLiters: Double? = null,
        fieldsData: List<FieldEntryDto>? = null,
        isTransport: Boolean = false
    ) {
        viewModelScope.launch {
            _uiState.value = UiState.Loading
            // Arguments are passed by name, with note mapped to notes and dateMillis to date.
            // Optional fields default to null, and isTransport defaults to false.
            when (val result = repository.createReport(
                date = dateMillis,
                tractor = tractor,
                operationType = operationType,
                land = land,
                hectares = hectares,
                startEngineHours = startEngineHours,
                endEngineHours = endEngineHours,
                notes = note,
                inventory = inventory,
                fuelLiters = fuelLiters,
                fieldsData = fieldsData,
                isTransport = isTransport
            )) {
                is ReportResult.Success -> {
                    _uiState.value = UiState.Success("Докладът е създаден успешно")
                    // loadStatistics starts its own coroutine, so the Success message can appear
                    // before totalHectares changes.
                    loadStatistics()
                }
                is ReportResult.Error -> {
                    _uiState.value = UiState.Error(result.message)
                }
                is ReportResult.Loading -> {
                    _uiState.value = UiState.Loading
                }
            }
        }
    }

    /**
     * Обновяване на репорт
     */
    fun updateReport(report: Report) {
        viewModelScope.launch {
            _uiState.value = UiState.Loading
            // The report is passed as given; the caller supplies the already modified copy.
            when (val result = repository.updateReport(report)) {
                is ReportResult.Success -> {
                    _uiState.value = UiState.Success("Докладът е обновен")
                    loadStatistics()
                }
                is ReportResult.Error -> {
                    _uiState.value = UiState.Error(result.message)
                }
                is ReportResult.Loading -> {
                    _uiState.value = UiState.Loading
                }
            }
        }
    }

    /**
     * Изтриване на репорт
     */
    fun deleteReport(report: Report) {
        viewModelScope.launch {
            _uiState.value = UiState.Loading
            when (val result = repository.deleteReport(report)) {
                is ReportResult.Success -> {
                    _uiState.value = UiState.Success("Докладът е изтрит")
                    loadStatistics()
                }
                is ReportResult.Error -> {
                    _uiState.value = UiState.Error(result.message)
                }
                is ReportResult.Loading -> {
                    _uiState.value = UiState.Loading
                }
            }
        }
    }

    /**
     * Експортиране на всички репорти към CSV
     */
    fun exportReports(fileName: String = "reports.csv") {
        viewModelScope.launch {
            _uiState.value = UiState.Loading
            // Reads the current cached value of reports. If that flow has never been collected,
            // this is still the initial empty list, and that empty list is what gets exported.
            val reportsToExport = reports.value
            when (val result = repository.exportReportsToCsv(reportsToExport, fileName)) {
                is ReportResult.Success -> {
                    // result.data is inserted into the message exactly as the repository returned
                    // it.
                    _uiState.value = UiState.Success("Експортирано: ${result.data}")
                }
                is ReportResult.Error -> {
                    _uiState.value = UiState.Error(result.message)
                }
                is ReportResult.Loading -> {
                    _uiState.value = UiState.Loading
                }
            }
        }
    }

    // ===== STATISTICS =====

    /**
     * Зареждане на статистики
     */
    private fun loadStatistics() {
        viewModelScope.launch {
            // The value is replaced, not added to. If several of these coroutines overlap, the one
            // that finishes last sets the total.
            _totalHectares.value = repository.getTotalHectares()
        }
    }

    /**
     * Зареждане на задачи от backend API-то
     */
    fun loadTasks() {
        viewModelScope.launch {
            _tasksLoading.value = true
            try {
                val response = repository.apiService.getTasks()
                if (response.isSuccessful) {
                    // A null body becomes an empty list, which clears any previously shown tasks.
                    _tasks.value = response.body() ?: emptyList()
                } else {
                    // A non-success status keeps the old task list and reports only the status
                    // code, for example 500.
                    _uiState.value = UiState.Error("Грешка при зареждане на задачите: ${response.code()}")
                }
            } catch (e: Exception) {
                _uiState.value = UiState.Error(e.message ?: "Грешка при зареждане на задачите")
            } finally {
                // Runs after a success, an error status or an exception, so the loading indicator
                // is always cleared.
                _tasksLoading.value = false
            }
        }
    }

    /**
     * Отбелязва задача като изпълнена
     */
    fun completeTask(taskId: Int) {
        viewModelScope.launch {
            try {
                val response = repository.apiService.completeTask(taskId)
                if (response.isSuccessful) {
                    _uiState.value = UiState.Success("Задачата е отбелязана като изпълнена")
                    // Reloads the whole list from the server instead of marking the task locally.
                    // The reload runs in its own coroutine with its own loading flag.
                    loadTasks()
                } else {
                    _uiState.value = UiState.Error("Грешка: ${response.code()}")
                }
            } catch (e: Exception) {
                _uiState.value = UiState.Error(e.message ?: "Грешка при отбелязване")
            }
        }
    }

    // ===== UI STATE HELPERS =====

    /**
     * Изчистване на UI състоянието
     */
    fun clearUiState() {
        // Running operations are not cancelled, so a coroutine still in flight can set Success or
        // Error again after this reset.
        _uiState.value = UiState.Idle
    }

    // ===== STATE CLASS =====

    sealed class UiState {
        /**
         * Idle is the starting state and the state after clearUiState. Idle and Loading are
         * singletons, so setting Loading twice emits once.
         */
        object Idle : UiState()
        object Loading : UiState()
        /**
         * Because these are data classes, a StateFlow skips a repeated equal value. Two deletions
         * in a row, both producing the same Success text, therefore reach collectors only once
         * unless the state changes in between.
         */
        data class Success(val message: String) : UiState()
        data class Error(val message: String) : UiState()
    }
}
