/*
 * Draws the fixed-width vertical navigation rail for the TV UI. From top to bottom it shows a play
 * badge, one button per NavItem except Account, and Account pinned to the bottom. Rail holds no
 * state of its own: the caller passes the current item and receives picks through onSelect. The
 * highlight therefore moves only when the caller passes a new current value.
 */
package xyz.ralrorio.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import xyz.ralrorio.tv.R

@Composable
fun Rail(current: NavItem, onSelect: (NavItem) -> Unit) {
    // The rail is 92dp wide and has a 16dp start padding, which leaves 76dp of content width. The
    // 60dp-wide RailItems are centered inside that space.
    Column(
        Modifier
            .width(92.dp)
            .fillMaxHeight()
            .background(Color(0xFF101016))
            .padding(start = 16.dp, top = 20.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(30.dp)
                .background(Accent, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) { KIcon(R.drawable.ic_play, androidx.compose.ui.graphics.Color.White, 14.dp) }
        Spacer(Modifier.size(12.dp))
        // Buttons follow the declaration order of NavItem entries. Account is filtered out here so
        // that it appears only once, in the bottom slot.
        NavItem.entries
            .filterNot { it == NavItem.Account }
            .forEach {
                // Selection is tested by equality, so at most one button here is highlighted. When
                // current is Account, none of them are.
                RailItem(it, selected = current == it) { onSelect(it) }
            }
        // The weighted spacer takes the leftover column height and pushes Account to the bottom.
        // This relies on fillMaxHeight giving the column a bounded height.
        Spacer(Modifier.weight(1f))
        RailItem(NavItem.Account, selected = current == NavItem.Account) {
            onSelect(NavItem.Account)
        }
    }
}

/**
 * The selected flag changes only the unfocused colors. The focused colors are the same for every
 * item.
 */
@Composable
private fun RailItem(item: NavItem, selected: Boolean, onClick: () -> Unit) {
    // Focus inverts the colors (TextMain fill, background-colored content), so focus stands out
    // from the dark selected fill.
    Surface(
        onClick = onClick,
        modifier = Modifier.width(60.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) Color(0xFF2A2A34) else androidx.compose.ui.graphics.Color.Transparent,
            contentColor = if (selected) TextMain else Color(0xFFB4B4BE),
            focusedContainerColor = TextMain,
            focusedContentColor = Background,
        ),
    ) {
        Column(
            Modifier.padding(vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            KIcon(item.icon, size = 18.dp)
            // The 11sp line height keeps 9sp labels compact when they wrap within the 60dp width.
            Text(
                item.label,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 11.sp,
            )
        }
    }
}
