/*
 * Lists training materials, knowledge-base articles and scene files in one lazy column, with each
 * section under its own header item, and renders every entry with the shared TrainingCard. Each
 * section's action calls a different view model method. Knowledge articles without attachments get
 * no button.
 */
package com.jalbetix.audioengineers.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun TrainingTab(state: CommandCenterUiState, viewModel: CommandCenterViewModel) {
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        header("Training materials")
        // The key prefixes t, k and s keep ids from different sections distinct within one
        // LazyColumn, where keys must be unique; for example, material 3 and article 3 become t3
        // and k3. listOfNotNull drops a missing type or category, so one null leaves no separator
        // and two nulls leave an empty detail line.
        items(state.trainingMaterials, key = { "t${it.id}" }) { m ->
            TrainingCard(m.title, listOfNotNull(m.type, m.category).joinToString(" · "), null, "Open") { viewModel.openTraining(m) }
        }
        header("Knowledge base")
        items(state.knowledgeArticles, key = { "k${it.id}" }) { a ->
            val download = if (a.attachments.isEmpty()) null else ({ viewModel.downloadKnowledgeAttachment(a) })
            TrainingCard(a.title, a.category, a.body, "Download", download)
        }
        header("Scene files")
        items(state.sceneFiles, key = { "s${it.id}" }) { s ->
            TrainingCard(s.title, "Version ${s.version}", null, "Download") { viewModel.downloadScene(s) }
        }
    }
}

/**
 * Adds the title as its own unkeyed lazy item, so it scrolls along with the section below it.
 */
private fun LazyListScope.header(title: String) = item {
    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black)
}

@Composable
private fun TrainingCard(title: String, detail: String, body: String?, action: String, onClick: (() -> Unit)?) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, fontWeight = FontWeight.Black)
            Text(detail, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            body?.let { Text(it, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.68f)) }
            // The action label is used only when onClick is non-null.
            onClick?.let { Button(onClick = it) { Text(action) } }
        }
    }
}
