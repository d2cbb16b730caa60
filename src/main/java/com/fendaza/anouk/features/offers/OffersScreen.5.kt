package com.fendaza.anouk.features.offers

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Unarchive
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.fendaza.anouk.core.ActiveInput
import com.fendaza.anouk.core.ApiError
import com.fendaza.anouk.core.DeletedResponse
import com.fendaza.anouk.core.Haptics
import com.fendaza.anouk.core.OfferDetail
import com.fendaza.anouk.core.Session
import com.fendaza.anouk.core.anoukJson
import com.fendaza.anouk.ui.LoadState
import kotlinx.coroutines.launch

/**
 * Shows one offer and its products. `refreshKey` drives every reload, and editing, archiving and
 * deleting all start from the top bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OfferDetailScreen(
    session: Session,
    offerId: String,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onCreateProduct: () -> Unit,
    onEditProduct: (String) -> Unit,
) {
    val detail = remember { mutableStateOf<OfferDetail?>(null) }
    val loadState = remember { mutableStateOf<LoadState>(LoadState.Loading) }
    val editMode = remember { mutableStateOf(false) }
    val deleteDialogOpen = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val deleteProductError =
        remember { mutableStateOf<Pair<ProductRef, String>?>(null) }
    // Incrementing this restarts the LaunchedEffect below and reloads the offer. Saving,
    // reordering products and retrying all use it, so nothing calls load() directly.
    val refreshKey = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    suspend fun load() {
        try {
            detail.value = session.api.request("GET", "/offers/$offerId", null, OfferDetail.serializer())
            loadState.value = LoadState.Loaded
        } catch (e: Exception) {
            session.handle(e)
            // An offer that is already shown stays on screen when a reload fails.
            if (detail.value == null) {
                loadState.value = LoadState.Failed(ApiError.message(e))
            }
        }
    }

    fun setActive(active: Boolean) {
        errorText.value = null
        scope.launch {
            try {
                // The PATCH reply replaces the whole detail, so the menu label and icon follow the
                // server's state, not the value that was sent.
                detail.value = session.api.request(
                    "PATCH",
                    "/offers/$offerId",
                    anoukJson.encodeToString(ActiveInput.serializer(), ActiveInput(active)),
                    OfferDetail.serializer(),
                )
                Haptics.success()
            } catch (e: Exception) {
                session.handle(e)
                errorText.value = ApiError.message(e)
            }
        }
    }

    fun delete() {
        errorText.value = null
        scope.launch {
            try {
                // onBack runs only after the server confirms; on failure the screen stays open
                // with errorText set.
                session.api.request("DELETE", "/offers/$offerId", null, DeletedResponse.serializer())
                Haptics.success()
                onBack()
            } catch (e: Exception) {
                session.handle(e)
                errorText.value = ApiError.message(e)
            }
        }
    }

    // A change to offerId or refreshKey cancels any load still running before the new one starts,
    // so an older response cannot overwrite a newer one.
    LaunchedEffect(offerId, refreshKey.intValue) {
        load()
    }

    val onOfferSavedFromDetail: () -> Unit = {
        editMode.value = false
        refreshKey.intValue++
    }

    // The dialog closes before the request starts, so it is not left open while the DELETE runs or
    // after it fails.
    val onConfirmDeleteFromDetail: () -> Unit = {
        deleteDialogOpen.value = false
        delete()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.Filled.ArrowBack,
                            contentDescription = "Retour",
                        )
                    }
                },
                title = {
                    Text(detail.value?.offer?.title ?: "", maxLines = 1)
                },
                actions = {
                    detail.value?.let { showDetail ->
                        if (editMode.value) {
                            // Leaves edit mode without reloading; only a save bumps refreshKey.
                            TextButton(onClick = { editMode.value = false }) {
                                Text("Annuler")
                            }
                        } else {
                            val onEditClick: () -> Unit = {
                                errorText.value = null
                                editMode.value = true
                            }
                            TextButton(onClick = onEditClick) { Text("Éditer") }
                            IconButton(onClick = { menuOpen.value = true }) {
                                Icon(
                                    Icons.Filled.MoreVert,
                                    contentDescription = "Actions",
                                )
                            }
                            DropdownMenu(
                                expanded = menuOpen.value,
                                onDismissRequest = { menuOpen.value = false },
                            ) {
                                DropdownMenuItem(
                                    text = { Text("Modifier") },
                                    onClick = {
                                        menuOpen.value = false
                                        editMode.value = true
                                    },
                                    leadingIcon = { Icon(Icons.Filled.Edit, contentDescription = null) },
                                )
                                // The label and the target value both come from the same flag: an
                                // active offer shows "Archiver" and sends active = false.
                                DropdownMenuItem(
                                    text = { Text(if (showDetail.offer.active) "Archiver" else "Réactiver") },
                                    onClick = {
                                        menuOpen.value = false
                                        setActive(!showDetail.offer.active)
                                    },
                                    leadingIcon = {
                                        Icon(
                                            if (showDetail.offer.active) Icons.Filled.Archive else Icons.Filled.Unarchive,
                                            contentDescription = null,
                                        )
                                    },
                                )
                                DropdownMenuItem(
                                    text = { Text("Supprimer") },
                                    onClick = {
                                        menuOpen.value = false
                                        deleteDialogOpen.value = true
                                    },
                                    leadingIcon = { Icon(Icons.Filled.Delete, contentDescription = null) },
                                )
                            }
                        }
                    }
                },
            )
        },
    ) { innerPadding ->
        Box(Modifier.padding(innerPadding).fillMaxSize()) {
            when (loadState.value) {
                LoadState.Loading -> LoadingState()
                is LoadState.Failed ->
                    ErrorState("Impossible de charger cette offre.") {
                        // Reset to Loading first: load() writes Failed only while detail is null
                        // and never goes back to Loading, so the spinner would not return without
                        // this.
                        loadState.value = LoadState.Loading
                        refreshKey.intValue++
                    }

                LoadState.Loaded -> {
                    // load() sets detail before Loaded, so this is non-null here; the elvis only
                    // narrows the type.
                    val showDetail = detail.value ?: return@Box
                    Column(
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState()),
                    ) {
                        // onEdit is the caller's navigation callback and does not touch editMode.
                        OfferInfoSection(showDetail.offer, onEdit = onEdit)
                        HorizontalDivider()
                        ProductsSection(
                            offer = showDetail.offer,
                            savedProducts = showDetail.products,
                            deleteProductError = deleteProductError,
                            onCreateProduct = onCreateProduct,
                            onEditProduct = onEditProduct,
                            onProductsReordered = onOfferSavedFromDetail,
                        )
                    }
                }
            }
        }
    }

    // Confirming this dialog runs delete(), not setActive().
    if (deleteDialogOpen.value) {
        OfferArchiveConfirmDialog(
            title = detail.value?.offer?.title,
            onConfirm = onConfirmDeleteFromDetail,
            onDismiss = { deleteDialogOpen.value = false },
        )
    }
}
