package com.meldato.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meldato.app.ui.theme.Msn

/** Título de un grupo de la lista de contactos (solicitudes, presencia, bloqueados). */
@Composable
internal fun SectionHeader(title: String) {
    Text(title, Modifier.padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 4.dp),
        color = Msn.Teal, style = MaterialTheme.typography.labelLarge)
}
