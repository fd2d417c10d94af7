/*
 * Paints a static backdrop for the auth screens on one Canvas. It draws a background fill, two
 * ridge layers, a translucent moon disc, a row of pines and two stroked curves near the bottom.
 * Every position is a fraction of the canvas size, so the picture scales with the screen, and
 * later draws cover earlier ones.
 */
package com.evlenor.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

@Composable
fun AuthBackdrop(modifier: Modifier = Modifier) {
    Canvas(modifier.fillMaxSize()) {
        drawRect(Color(0xFF031A14))

        // The second ridge starts lower (0.26 against 0.18 of the height) and is drawn later, so
        // it covers the lower part of the first ridge.
        mountainLayer(Color(0xFF123E31), 0.18f, 0.43f)
        mountainLayer(Color(0xFF0A3025), 0.26f, 0.50f)

        val moonRadius = size.minDimension * 0.075f
        drawCircle(
            Color(0x35D7F5C8),
            moonRadius,
            Offset(size.width * 0.78f, size.height * 0.14f)
        )

        val ground = size.height * 0.49f
        // Eleven pines stand at x = 0, 0.1, …, 1.0 of the width on one ground line. index % 4
        // cycles their heights: index 5 gives 0.055 + 0.012 = 0.067 of the height, with a base
        // half-width of 0.32 times that.
        repeat(11) { index ->
            val x = size.width * (index / 10f)
            val pineHeight = size.height * (0.055f + (index % 4) * 0.012f)
            val pine = Path().apply {
                moveTo(x, ground - pineHeight)
                lineTo(x - pineHeight * 0.32f, ground)
                lineTo(x + pineHeight * 0.32f, ground)
                close()
            }
            drawPath(pine, Color(0xFF05241B))
        }

        val y = size.height * 0.965f

        // This local extension reads y and size from the draw scope. The fainter second stroke is
        // built by hand as a shifted copy of this curve.
        fun Path.horizonCurve() {
            moveTo(0f, y)
            cubicTo(
                size.width * 0.28f,
                y - size.height * 0.045f,
                size.width * 0.58f,
                y + size.height * 0.030f,
                size.width,
                y - size.height * 0.025f
            )
        }

        drawPath(
            Path().apply { horizonCurve() },
            Color(0xFF3FE681),
            style = Stroke(width = 3f)
        )
        drawPath(
            Path().apply {
                moveTo(0f, size.height * 0.018f + y)
                cubicTo(
                    size.width * 0.34f,
                    y - size.height * 0.01f,
                    size.width * 0.65f,
                    y + size.height * 0.04f,
                    size.width,
                    y - size.height * 0.005f
                )
            },
            Color(0x663FE681),
            style = Stroke(width = 2f)
        )
    }
}

// Fills a jagged ridge between the relative heights `top` and `bottom`.
private fun DrawScope.mountainLayer(color: Color, top: Float, bottom: Float) {
    val path = Path().apply {
        moveTo(0f, size.height * bottom)
        // Canvas y grows downward, so the peak at 0.52 of the width sits at `top` itself, and the
        // right edge drops to top + 0.12.
        lineTo(0f, size.height * (top + 0.10f))
        lineTo(size.width * 0.18f, size.height * (top + 0.02f))
        lineTo(size.width * 0.34f, size.height * (top + 0.09f))
        lineTo(size.width * 0.52f, size.height * top)
        lineTo(size.width * 0.70f, size.height * (top + 0.11f))
        lineTo(size.width * 0.86f, size.height * (top + 0.04f))
        lineTo(size.width, size.height * (top + 0.12f))
        lineTo(size.width, size.height * bottom)
        close()
    }
    drawPath(path, color)
}
