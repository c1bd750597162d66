/*
 * Draws the app wordmark: a berries image followed by the name in light Outfit text. Image size,
 * gap and letter spacing are all scaled from fontSize.
 */
package app.privetor.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Composable
fun PrivetorWordmark(modifier: Modifier = Modifier, fontSize: TextUnit = 38.sp) {
    val density = LocalDensity.current
    // The mark is 1.16 times the font size, converted to dp through density; at 38 sp that is
    // about 44.1 sp.
    val markHeight = with(density) { (fontSize.value * 1.16f).sp.toDp() }
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The width keeps the drawable's 418:570 proportion, about 0.73 of the height.
        Image(
            painterResource(R.drawable.ic_wordmark_berries),
            null,
            Modifier.size(width = markHeight * (418f / 570f), height = markHeight),
        )
        // The gap is 0.26 of the font size, 9.88 sp at 38 sp.
        Spacer(Modifier.width(with(density) { (fontSize.value * 0.26f).sp.toDp() }))
        // Letters are tightened by 1% of the font size, and the line height equals the font size
        // so the text adds no extra vertical padding.
        Text(
            "Privetor",
            color = palette.textPrimary,
            fontSize = fontSize,
            fontWeight = FontWeight.Light,
            fontFamily = Outfit,
            letterSpacing = (-fontSize.value * 0.01f).sp,
            lineHeight = fontSize,
        )
    }
}
