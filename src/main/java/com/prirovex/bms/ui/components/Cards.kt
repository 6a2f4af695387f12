package com.prirovex.bms.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.prirovex.bms.R
import com.prirovex.bms.ui.theme.AeShapes
import com.prirovex.bms.ui.theme.AeTheme

/** A bordered surface card; [content] stacks in a column. */
@Composable
fun AeCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(8.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = AeTheme.colors
    Column(
        modifier
            .clip(AeShapes.card)
            .background(colors.surface)
            .border(1.dp, colors.border, AeShapes.card)
            .padding(contentPadding),
        verticalArrangement = verticalArrangement,
        content = content,
    )
}

/** A sub-screen's title row with its back button. */
@Composable
fun ScreenHeader(title: String, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ActionIcon(R.drawable.ic_back, "Back", 54.dp, 18.dp, AeTheme.colors.brand, onBack)
        Text(title, style = AeTheme.type.headerTitle)
    }
}

/** An icon that works as a button; [description] names it for those who can't see it. */
@Composable
fun ActionIcon(icon: Int, description: String, width: Dp, height: Dp, tint: Color, onClick: () -> Unit) {
    Icon(
        painterResource(icon),
        contentDescription = description,
        modifier = Modifier
            .clip(AeShapes.pill)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(6.dp)
            .size(width = width, height = height),
        tint = tint,
    )
}
