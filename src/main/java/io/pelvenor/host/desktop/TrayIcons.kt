package io.pelvenor.host.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.Color

import io.pelvenor.host.desktop.theme.PelvenorColors

import kotlinx.coroutines.runBlocking

import org.jetbrains.skia.Image

import kotlin.io.use

private fun loadIconBitmap(path: String): ImageBitmap {
    // Lazy initializers cannot suspend, so the first access blocks its thread until the resource
    // is read.
    val bytes = runBlocking { Res.readBytes(path) }
    // The Skia Image is closed once converted. Only the Compose bitmap is kept.
    return Image.makeFromEncoded(bytes).use { it.toComposeImageBitmap() }
}

/**
 * Each file is read once, on first use, and then reused for every later call.
 */
private val baseIconBitmap: ImageBitmap by lazy { loadIconBitmap("files/icons/tray.png") }
private val windowIconBitmap: ImageBitmap by lazy { loadIconBitmap("files/icons/256.png") }

// The brand mark for in-window display.
private val brandMarkBitmap: ImageBitmap by lazy { loadIconBitmap("files/icons/mark.png") }

/**
 * Composes a tray-icon painter from the base tray.png with a colored status-dot
 * overlay at the bottom-right.
 *
 * The dot is drawn with its [PelvenorColors] accent on top of a slightly larger ring
 * in the theme background ([PelvenorColors.bg]). Dimensions are in pixels of the
 * tray bitmap.
 */
fun makeTrayIcon(status: TrayStatus): BitmapPainter {
    val source = baseIconBitmap
    // Drawing onto a fresh bitmap leaves the shared base bitmap untouched, so each call allocates
    // a new icon.
    val bitmap = ImageBitmap(source.width, source.height)
    val canvas = Canvas(bitmap)
    canvas.drawImage(source, Offset.Zero, Paint())

    // With no else branch, adding a TrayStatus value fails to compile until a color is chosen
    // here.
    val dotColor: Color = when (status) {
        TrayStatus.Stopped -> PelvenorColors.danger
        TrayStatus.RunningUnpaired -> PelvenorColors.warning
        TrayStatus.RunningPaired -> PelvenorColors.action
    }
    // The ring is the theme background so the accent dot stands out.
    val borderColor: Color = PelvenorColors.bg

    // A 7 px inset with the 6.5 px ring leaves a 0.5 px margin. On a 32 px bitmap the center is at
    // 25 and the ring spans 18.5 to 31.5.
    val cx = bitmap.width - 7f   // anchor at bottom-right
    val cy = bitmap.height - 7f

    // Outer ring.
    canvas.drawCircle(
        center = Offset(cx, cy),
        radius = 6.5f,
        paint = Paint().apply { color = borderColor },
    )
    // Filled accent dot.
    canvas.drawCircle(
        center = Offset(cx, cy),
        radius = 5f,
        paint = Paint().apply { color = dotColor },
    )

    return BitmapPainter(bitmap)
}

// ---- Status tooltip ------------------------------------------------------

fun trayTooltip(status: TrayStatus): String = when (status) {
    TrayStatus.Stopped -> "Pelvenor Host — Stopped"
    TrayStatus.RunningUnpaired -> "Pelvenor Host — Running (not paired)"
    TrayStatus.RunningPaired -> "Pelvenor Host — Running"
}

// ---- App icon for window/taskbar -----------------------------------------

/**
 * Loads the window icon from files/icons/256.png.
 */
fun loadWindowIcon(): BitmapPainter = BitmapPainter(windowIconBitmap)

fun loadBrandMark(): BitmapPainter = BitmapPainter(brandMarkBitmap)
