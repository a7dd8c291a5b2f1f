/*
 * Draws the app's screens from one root composable. A null login state draws nothing, false shows
 * the login form, and true shows either the forced password change or the tabbed main screen. Auth
 * calls run on the caller's coroutine scope and report back through callbacks. Report and task
 * work goes through ReportViewModel, whose uiState feeds a single message line. While open, the
 * report form replaces the report list and recomputes its hectares total from the field checkboxes
 * on every recomposition. The Picker and NumberField wrappers are used by the form.
 */
package com.example.farmdairy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.farmdairy.api.FieldEntryDto
import com.example.farmdairy.api.UserInfo
import com.example.farmdairy.auth.AuthRepository
import com.example.farmdairy.auth.AuthResult
import com.example.farmdairy.auth.TokenManager
import com.example.farmdairy.data.Report
import com.example.farmdairy.ui.ReportViewModel
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Uses the device's default time zone. The same format shows report dates and parses the form's
 * date text, so a date saved from the form reads back the same, e.g. 12.12.2025.
 */
private val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())

/**
 * The login screen without stored tokens, a forced password change after a login that asks for
 * it, else the Reports, Tasks and Settings tabs.
 */
@Composable
fun MainContent(activity: MainActivity, coroutineScope: CoroutineScope, tokenManager: TokenManager, isDarkMode: Boolean) {
    val authRepository = activity.authRepository
    // remember keeps one Flow across recompositions so collectAsState does not resubscribe each
    // time. The null initial value lasts until the first emission, and during that time the null
    // branch draws nothing instead of briefly showing the login form.
    val isLoggedIn by remember { authRepository.isLoggedInFlow() }.collectAsState(initial = null)
    // rememberSaveable keeps the flag across activity recreation. It is set only from the login
    // callback and cleared only by a successful change.
    var mustChangePassword by rememberSaveable { mutableStateOf(false) }
    Box(Modifier.safeDrawingPadding()) {
        when (isLoggedIn) {
            null -> Unit
            // Only a successful login reaches this callback, which copies the server's
            // mustChangePassword flag so the true branch can pick the password screen.
            false -> LoginScreen(authRepository, coroutineScope) { mustChangePassword = it.mustChangePassword }
            true -> if (mustChangePassword) {
                ChangePasswordScreen(authRepository, coroutineScope) { mustChangePassword = false }
            } else {
                // The view model is created here, once logged in, since its init syncs at once
                MainScreen(activity.viewModel, authRepository, coroutineScope, tokenManager, isDarkMode)
            }
        }
    }
}

/**
 * Username and password survive recreation, but the error message does not. Each button press
 * launches one login on the caller's scope, which either hands the UserInfo up or shows the error
 * text under the form.
 */
@Composable
private fun LoginScreen(authRepository: AuthRepository, coroutineScope: CoroutineScope, onLoggedIn: (UserInfo) -> Unit) {
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Farm Dairy", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(username, { username = it }, label = { Text("Потребителско име") }, singleLine = true)
        PasswordField("Парола", password) { password = it }
        Button(onClick = {
            coroutineScope.launch {
                // login answers with an AuthResult instead of throwing; a wrong password and an
                // unreachable server both end in the Error branch with a message.
                when (val result = authRepository.login(username, password)) {
                    is AuthResult.Success -> onLoggedIn(result.data)
                    is AuthResult.Error -> message = result.message
                }
            }
        }) { Text("Вход") }
        message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Plain remember here, so typed passwords are lost on recreation. The same screen serves the
 * forced change and the Settings tab; the two differ only in what onDone does.
 */
@Composable
private fun ChangePasswordScreen(authRepository: AuthRepository, coroutineScope: CoroutineScope, onDone: () -> Unit) {
    var oldPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Смяна на парола", style = MaterialTheme.typography.titleLarge)
        PasswordField("Текуща парола", oldPassword) { oldPassword = it }
        PasswordField("Нова парола", newPassword) { newPassword = it }
        Button(onClick = {
            coroutineScope.launch {
                // On success the confirmation becomes the message and onDone runs at once. In
                // MainContent that removes this screen; Settings passes an empty onDone, so the
                // confirmation stays visible. On error the server's text replaces any earlier
                // message.
                message = when (val result = authRepository.changePassword(oldPassword, newPassword)) {
                    is AuthResult.Success -> "Паролата е сменена".also { onDone() }
                    is AuthResult.Error -> result.message
                }
            }
        }) { Text("Смени паролата") }
        message?.let { Text(it) }
    }
}

/**
 * Masks only what is drawn; the state and the callback still carry the plain text.
 */
@Composable
private fun PasswordField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value, onValueChange, label = { Text(label) }, singleLine = true,
        visualTransformation = PasswordVisualTransformation()
    )
}

/**
 * Owns the selected tab and the last view-model message, shows a progress bar while uiState is
 * Loading, and passes the view model to the report and task tabs.
 */
@Composable
private fun MainScreen(
    viewModel: ReportViewModel,
    authRepository: AuthRepository,
    coroutineScope: CoroutineScope,
    tokenManager: TokenManager,
    isDarkMode: Boolean
) {
    // 0 is Reports, 1 is Tasks, and any other value falls to Settings in the when below.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var message by remember { mutableStateOf<String?>(null) }
    val uiState by viewModel.uiState.collectAsState()
    // Each Success or Error is shown once, then handed back
    LaunchedEffect(uiState) {
        // Keyed on uiState, so the effect reruns for every new state. Idle and Loading give null
        // and leave the shown message alone.
        when (val state = uiState) {
            is ReportViewModel.UiState.Success -> state.message
            is ReportViewModel.UiState.Error -> state.message
            else -> null
        }?.let {
            // The local copy outlives the clear, so the last message stays on screen until another
            // Success or Error replaces it. Nothing resets it to null.
            message = it
            viewModel.clearUiState()
        }
    }
    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab) {
            // Titles are listed in index order to match the when below.
            listOf("Доклади", "Задачи", "Настройки").forEachIndexed { index, title ->
                Tab(selected = tab == index, onClick = { tab = index }, text = { Text(title) })
            }
        }
        if (uiState == ReportViewModel.UiState.Loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        message?.let { Text(it, Modifier.padding(8.dp)) }
        when (tab) {
            0 -> ReportsTab(viewModel)
            1 -> TasksTab(viewModel)
            else -> SettingsTab(authRepository, coroutineScope, tokenManager, isDarkMode)
        }
    }
}

/**
 * Lists reports under a hectares total, with sync, CSV export and new-report actions. editing
 * holds the report opened for change, or null for a new one.
 */
@Composable
private fun ReportsTab(viewModel: ReportViewModel) {
    val reports by viewModel.reports.collectAsState()
    val totalHectares by viewModel.totalHectares.collectAsState()
    var formOpen by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Report?>(null) }
    // The form takes the whole tab, and the early return skips the list. Closing the form removes
    // it from composition, so its inputs start fresh on the next open.
    if (formOpen) {
        ReportForm(viewModel, editing) { formOpen = false }
        return
    }
    Column(Modifier.padding(8.dp)) {
        // Two decimals, e.g. a total of 20.5 reads 20.50.
        Text("Общо: %.2f ха".format(totalHectares), fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            OutlinedButton({
                // Reports and the option lists used by the form are refreshed together.
                viewModel.syncReports()
                viewModel.syncResources()
            }) { Text("Синхр.") }
            OutlinedButton({ viewModel.exportReports() }) { Text("CSV") }
            Button({
                editing = null
                formOpen = true
            }) { Text("Нов") }
        }
        LazyColumn {
            // Report ids are the item keys, so they must be unique within the list (LazyColumn
            // throws on duplicate keys), and each row's state follows its report as the list
            // changes.
            items(reports, key = { it.id }) { report ->
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        // report.date is epoch milliseconds, shown through the shared date format.
                        Text("${dateFormat.format(Date(report.date))} · ${report.tractor}", fontWeight = FontWeight.Bold)
                        Text("${report.operationType} · ${report.land}")
                        Text("${report.hectares} ха · ${report.status}")
                        Row {
                            TextButton({
                                editing = report
                                formOpen = true
                            }) { Text("Редактирай") }
                            TextButton({ viewModel.deleteReport(report) }) { Text("Изтрий") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Adds a report, or edits the given one; what the form does not change is kept.
 */
@Composable
private fun ReportForm(viewModel: ReportViewModel, report: Report?, onClose: () -> Unit) {
    // The option lists come from view-model flows. The form keeps only names, not ids, so a saved
    // report holds the picked tractor, land and inventory names.
    val tractors by viewModel.activeTractors.collectAsState()
    val lands by viewModel.lands.collectAsState()
    val districts by viewModel.districts.collectAsState()
    val fields by viewModel.fields.collectAsState()
    val inventoryItems by viewModel.activeInventory.collectAsState()
    // Every input starts from the edited report, or is empty with today's date for a new one.
    // Numbers are held as text so partial input such as 12. can be typed.
    var date by remember { mutableStateOf(dateFormat.format(Date(report?.date ?: System.currentTimeMillis()))) }
    var tractor by remember { mutableStateOf(report?.tractor ?: "") }
    var operationType by remember { mutableStateOf(report?.operationType ?: "") }
    var land by remember { mutableStateOf(report?.land ?: "") }
    var hectares by remember { mutableStateOf(report?.hectares?.toString() ?: "") }
    var startEngineHours by remember { mutableStateOf(report?.startEngineHours?.toString() ?: "") }
    var endEngineHours by remember { mutableStateOf(report?.endEngineHours?.toString() ?: "") }
    var fuelLiters by remember { mutableStateOf(report?.fuelLiters?.toString() ?: "") }
    // Stays null until something is picked from the inventory list.
    var inventory by remember { mutableStateOf(report?.inventory) }
    var isTransport by remember { mutableStateOf(report?.isTransport ?: false) }
    var note by remember { mutableStateOf(report?.note ?: "") }
    // The chosen fields of the land: name to the hectares typed for it
    val chosenFields = remember {
        // Stored fieldsData is a JSON array of FieldEntryDto. Each entry becomes a name mapped to
        // hectares text; a null name becomes the empty key, and a repeated name keeps its last
        // entry.
        mutableStateMapOf<String, String>().apply {
            report?.fieldsData?.let { Gson().fromJson(it, Array<FieldEntryDto>::class.java) }
                ?.forEach { put(it.field ?: "", it.hectares.toString()) }
        }
    }
    // Rebuilt on each recomposition. Text that does not parse counts as 0.0, and with no field
    // chosen the list is null, so the manual hectares input is used instead.
    val fieldsData = chosenFields.map { (name, value) -> FieldEntryDto(name, value.toDoubleOrNull() ?: 0.0) }
        .takeIf { it.isNotEmpty() }
    // With fields chosen the total is their sum, e.g. 5.0 and 7.5 give 12.5. Otherwise it is the
    // typed hectares: 8 gives 8.0, while abc gives null, which keeps Save disabled.
    val totalHectares = fieldsData?.sumOf { it.hectares } ?: hectares.toDoubleOrNull()
    // Text that fails to parse gives null instead of throwing, and null keeps Save disabled.
    val dateMillis = runCatching { dateFormat.parse(date)?.time }.getOrNull()
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(date, { date = it }, label = { Text("Дата (дд.мм.гггг)") }, singleLine = true)
        Picker("Трактор", tractor, tractors.map { it.name }) { tractor = it }
        OutlinedTextField(operationType, { operationType = it }, label = { Text("Операция") }, singleLine = true)
        Picker("Земя", land, lands.map { it.name }) {
            land = it
            // Chosen fields belong to the previous land, so picking a land drops them.
            chosenFields.clear()
        }
        // A land name with no match in the list gives a null id.
        val landId = lands.find { it.name == land }?.id
        // Only fields of the picked land are listed, grouped under their district's name. A
        // district id with no match is grouped under an empty heading.
        fields.filter { it.landId == landId }
            .groupBy { field -> districts.find { it.id == field.districtId }?.name ?: "" }
            .forEach { (district, districtFields) ->
                Text(district, style = MaterialTheme.typography.titleSmall)
                districtFields.forEach { field ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Checking a field fills its hectares with the field's full area, which
                        // can then be edited. Unchecking removes the field from the total.
                        Checkbox(field.name in chosenFields, { chosen ->
                            if (chosen) chosenFields[field.name] = field.areaHectares.toString()
                            else chosenFields.remove(field.name)
                        })
                        Text(field.name, Modifier.weight(1f))
                        // Only chosen fields get their own hectares input.
                        chosenFields[field.name]?.let { value ->
                            NumberField("ха", value, Modifier.width(96.dp)) { chosenFields[field.name] = it }
                        }
                    }
                }
            }
        // With fields chosen, the manual hectares input is hidden and the sum is shown. The typed
        // value is kept but unused until every field is unchecked.
        if (fieldsData == null) NumberField("Хектари", hectares) { hectares = it }
        else Text("Хектари: $totalHectares")
        NumberField("Начални моточасове", startEngineHours) { startEngineHours = it }
        NumberField("Крайни моточасове", endEngineHours) { endEngineHours = it }
        NumberField("Гориво (л)", fuelLiters) { fuelLiters = it }
        Picker("Инвентар", inventory ?: "", inventoryItems.map { it.name }) { inventory = it }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(isTransport, { isTransport = it })
            Text("Транспорт")
        }
        OutlinedTextField(note, { note = it }, label = { Text("Бележка") })
        Row {
            TextButton(onClose) { Text("Отказ") }
            // Save needs a parsable date, a tractor, an operation, a land and a hectares total,
            // and the !! below rely on these checks. Engine hours and fuel that do not parse are
            // saved as null, as is a blank note. An edit with no field chosen stores null
            // fieldsData. The form closes right after handing the data over, without waiting for
            // an outcome.
            Button(
                enabled = dateMillis != null && tractor.isNotBlank() && operationType.isNotBlank() &&
                    land.isNotBlank() && totalHectares != null,
                onClick = {
                    if (report == null) viewModel.addReport(
                        dateMillis!!, tractor, operationType, land, totalHectares!!,
                        startEngineHours.toDoubleOrNull(), endEngineHours.toDoubleOrNull(), note.ifBlank { null },
                        inventory, fuelLiters.toDoubleOrNull(), fieldsData, isTransport
                    ) else viewModel.updateReport(
                        report.copy(
                            date = dateMillis!!, tractor = tractor, operationType = operationType, land = land,
                            hectares = totalHectares!!, note = note.ifBlank { null },
                            startEngineHours = startEngineHours.toDoubleOrNull(),
                            endEngineHours = endEngineHours.toDoubleOrNull(), inventory = inventory,
                            fuelLiters = fuelLiters.toDoubleOrNull(),
                            fieldsData = fieldsData?.let { Gson().toJson(it) }, isTransport = isTransport
                        )
                    )
                    onClose()
                }
            ) { Text("Запази") }
        }
    }
}

/**
 * Shows a button reading label, colon, value, or a dash when nothing is picked, which opens a menu
 * of the options. Picking calls onSelect and closes the menu; tapping outside only closes it.
 */
@Composable
private fun Picker(label: String, selected: String, options: List<String>, onSelect: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton({ expanded = true }, Modifier.fillMaxWidth()) { Text("$label: ${selected.ifEmpty { "—" }}") }
        DropdownMenu(expanded, { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = {
                    onSelect(option)
                    expanded = false
                })
            }
        }
    }
}

@Composable
private fun NumberField(label: String, value: String, modifier: Modifier = Modifier, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value, onValueChange, modifier, label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    )
}

/**
 * Lists tasks with their place, tractor, priority, due date and notes, and offers completion for
 * unfinished ones.
 */
@Composable
private fun TasksTab(viewModel: ReportViewModel) {
    val tasks by viewModel.tasks.collectAsState()
    val tasksLoading by viewModel.tasksLoading.collectAsState()
    // The Unit key runs once each time the tab enters composition, so tasks reload whenever the
    // tab is opened.
    LaunchedEffect(Unit) { viewModel.loadTasks() }
    Column(Modifier.padding(8.dp)) {
        if (tasksLoading) CircularProgressIndicator()
        LazyColumn {
            items(tasks, key = { it.id }) { task ->
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Text(task.operationType, fontWeight = FontWeight.Bold)
                        // Shows only the names that are present, e.g. Нива 1 · Север, or empty
                        // text when both are null.
                        Text(listOfNotNull(task.fieldName, task.landName).joinToString(" · "))
                        task.tractorName?.let { Text("Трактор: $it") }
                        Text("Приоритет: ${task.priority ?: "—"} · Срок: ${task.dueDate ?: "—"}")
                        task.notes?.let { Text(it) }
                        Text("Статус: ${task.status}")
                        // Only the exact status completed hides the button.
                        if (task.status != "completed") {
                            Button({ viewModel.completeTask(task.id) }) { Text("Изпълнена") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the profile, the dark-mode switch, an optional password change and logout.
 */
@Composable
private fun SettingsTab(
    authRepository: AuthRepository,
    coroutineScope: CoroutineScope,
    tokenManager: TokenManager,
    isDarkMode: Boolean
) {
    var profile by remember { mutableStateOf<AuthResult<UserInfo>?>(null) }
    var changingPassword by remember { mutableStateOf(false) }
    // The profile is fetched each time the tab is opened; until the reply arrives, neither profile
    // nor error is shown.
    LaunchedEffect(Unit) { profile = authRepository.getProfile() }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (val result = profile) {
            is AuthResult.Success -> with(result.data) {
                Text(fullName, style = MaterialTheme.typography.titleLarge)
                Text("Потребител: $username")
                Text("Роля: $role")
                Text("Имейл: ${email ?: "—"}")
            }
            is AuthResult.Error -> Text(result.message)
            null -> Unit
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Тъмен режим", Modifier.weight(1f))
            // The switch shows the isDarkMode argument, not local state, so it flips only after
            // the stored value reaches the caller and is passed back in.
            Switch(isDarkMode, { coroutineScope.launch { tokenManager.setDarkMode(it) } })
        }
        OutlinedButton({ changingPassword = !changingPassword }) { Text("Смяна на парола") }
        // An empty onDone keeps the form open after a change, so its confirmation stays visible.
        if (changingPassword) ChangePasswordScreen(authRepository, coroutineScope) {}
        // Only logout is called here; the screen changes once the login state flow turns false.
        Button({ coroutineScope.launch { authRepository.logout() } }) { Text("Изход") }
    }
}
