/*
 * Draws the brand mark in two Compose variants: a row with an icon tile and a wordmark, sized by a
 * compact flag, and a centered hero column with a larger tile and white text. Each icon is drawn
 * on a Canvas from coordinates given as fractions of the canvas size, so the shapes scale with
 * whatever area size and padding leave. Each icon paints a faint shield, then a white peak over
 * it, then a small dot near the peak's base. Later draws cover earlier ones, so this order keeps
 * the dot visible on top of the peak.
 */
package com.evlenor.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun EvleNorBrandMark(
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // The theme is read here, outside the Canvas, because the draw lambda is not composable. The
    // dot drawn with this color matches the Surface behind it, so it looks like a hole cut into
    // the white peak.
    val brandPrimary = MaterialTheme.colorScheme.primary
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Surface(
            shape = RoundedCornerShape(if (compact) 14.dp else 18.dp),
            color = MaterialTheme.colorScheme.primary,
            tonalElevation = 0.dp,
        ) {
            Canvas(
                modifier = Modifier
                    .size(if (compact) 42.dp else 52.dp)
                    .padding(9.dp),
            ) {
                // Width and height are in pixels and are equal, because the modifier gives a
                // square area.
                val w = size.width
                val h = size.height
                // Translucent shield outline behind the mark
                val shield = Path().apply {
                    moveTo(w * 0.5f, 0f)
                    lineTo(w * 0.92f, h * 0.18f)
                    lineTo(w * 0.84f, h * 0.67f)
                    // The two quadratic curves round the lower sides into the bottom point at
                    // (0.5w, h), which mirrors around the vertical centre line.
                    quadraticBezierTo(w * 0.72f, h * 0.90f, w * 0.5f, h)
                    quadraticBezierTo(w * 0.28f, h * 0.90f, w * 0.16f, h * 0.67f)
                    lineTo(w * 0.08f, h * 0.18f)
                    close()
                }
                drawPath(shield, Color.White.copy(alpha = 0.16f))
                // Solid peaked shape in the foreground
                val peak = Path().apply {
                    // The peak's base sits at 0.68h, with summits at 0.39h and 0.28h and a dip at
                    // 0.55h between them.
                    moveTo(w * 0.18f, h * 0.68f)
                    lineTo(w * 0.39f, h * 0.39f)
                    lineTo(w * 0.52f, h * 0.55f)
                    lineTo(w * 0.68f, h * 0.28f)
                    lineTo(w * 0.84f, h * 0.68f)
                    close()
                }
                drawPath(peak, Color.White)
                // The centre at 0.69h is just below the base line at 0.68h, so the dot straddles
                // the peak's bottom edge. Its radius at 24dp is about 1.56dp.
                drawCircle(
                    color = brandPrimary,
                    radius = w * 0.065f,
                    center = Offset(w * 0.50f, h * 0.69f),
                )
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(
                text = "VPN-RZ",
                style = if (compact) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.ExtraBold,
            )
            // The subtitle appears only in the full-size variant.
            if (!compact) {
                Text(
                    text = "PRIVATE NETWORK",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Has no modifier or size options. The white text depends on whatever lies behind the column for
 * contrast.
 */
@Composable
fun EvleNorBrandMarkHero() {
    Column(
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.primary.copy(alpha = 0.92f),
        ) {
            Canvas(
                modifier = Modifier
                    .size(78.dp)
                    .padding(15.dp),
            ) {
                val w = size.width
                val h = size.height
                val shield = Path().apply {
                    moveTo(w * 0.5f, 0f)
                    lineTo(w * 0.93f, h * 0.17f)
                    lineTo(w * 0.86f, h * 0.68f)
                    quadraticBezierTo(w * 0.74f, h * 0.93f, w * 0.5f, h)
                    quadraticBezierTo(w * 0.26f, h * 0.93f, w * 0.14f, h * 0.68f)
                    lineTo(w * 0.07f, h * 0.17f)
                    close()
                }
                drawPath(shield, Color.White.copy(alpha = 0.18f))
                val peak = Path().apply {
                    moveTo(w * 0.18f, h * 0.69f)
                    lineTo(w * 0.39f, h * 0.38f)
                    lineTo(w * 0.53f, h * 0.56f)
                    lineTo(w * 0.70f, h * 0.27f)
                    lineTo(w * 0.86f, h * 0.69f)
                    close()
                }
                drawPath(peak, Color.White)
                // This dot uses a fixed color instead of the theme primary used by EvleNorBrandMark,
                // so it does not track the Surface color.
                drawCircle(Color(0xFF102033), radius = w * 0.075f, center = Offset(w * 0.51f, h * 0.70f))
            }
        }
        Text(
            text = "VPN-RZ",
            style = MaterialTheme.typography.headlineLarge,
            color = Color.White,
            fontWeight = FontWeight.ExtraBold,
        )
        Text(
            text = "P R I V A T E   N E T W O R K",
            style = MaterialTheme.typography.labelSmall,
            color = Color.White.copy(alpha = 0.78f),
        )
    }
}
