/*
 * Renders QR codes and the screens and dialogs that show them on a TV interface. QrCode turns a
 * string into a pixel bitmap with ZXing and draws it unsmoothed. PromoCard, LinkQrDialog and
 * TrailerQrDialog each place that code on a padded TextMain backing beside text. PromoWaitScreen
 * lays out a status column next to a PromoCard, and the two dialogs move focus to their close
 * button once shown. Each composable gets its data and callbacks from the caller and keeps no
 * state beyond remembered values.
 */
package xyz.ralrorio.tv.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import xyz.ralrorio.tv.data.Promo

/** QR-код через ZXing, без сглаживания. Пересчитывается при смене текста. */
@Composable
fun QrCode(text: String, modifier: Modifier = Modifier) {
    // The bitmap is cached per text, so recompositions with the same string skip the encode and
    // the pixel loop; a new string rebuilds it.
    val bmp = remember(text) {
        // Asks for a 256x256 matrix with a one-module margin. ZXing returns a larger one if the
        // code needs more modules, so the bitmap below takes its size from the matrix, not from
        // 256. An empty text makes encode throw.
        val matrix = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, 256, 256, mapOf(EncodeHintType.MARGIN to 1)
        )
        // RGB_565 has no alpha channel, which is enough for pure black and white and uses two
        // bytes per pixel.
        val bmp = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.RGB_565)
        // Fills every pixel one by one: set modules become opaque black and the rest opaque white.
        // At 256x256 that is 65,536 setPixel calls, done only when the text changes.
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            bmp.setPixel(x, y, if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
        }
        bmp.asImageBitmap()
    }
    Image(
        bitmap = bmp, contentDescription = "QR-код",
        modifier = modifier, filterQuality = FilterQuality.None  // без интерполяции — чёткие модули
    )
}

/**
 * Экран ожидания на весь экран: слева статус, подзаголовок и кнопка «Другая раздача»,
 * справа карточка промо.
 */
@Composable
fun PromoWaitScreen(status: String, subtitle: String, promo: Promo, onOther: () -> Unit) {
    // The left column has weight 1 and takes whatever width is left after the fixed 440dp card,
    // the 48dp gap and the 56dp side padding.
    Row(
        Modifier.fillMaxSize().padding(horizontal = 56.dp, vertical = 40.dp),
        horizontalArrangement = Arrangement.spacedBy(48.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // Левая часть — статус + другая раздача.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(status, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = Muted, fontSize = 14.sp)
            // Pressing the button calls onOther directly; this screen does nothing else with it.
            Box(Modifier.padding(top = 14.dp)) { KButton("Другая раздача", onOther) }
        }
        // Правая часть — карточка промо: QR + описание.
        PromoCard(promo)
    }
}

/**
 * Карточка промо: QR со ссылкой, иконка, заголовок, текст и подсказка (если не пустая).
 */
@Composable
fun PromoCard(promo: Promo) {
    Row(
        Modifier.width(440.dp).background(Panel, RoundedCornerShape(16.dp)).padding(22.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // The TextMain backing with 8dp padding frames the 132dp code, so the whole box is 148dp
        // wide.
        Box(Modifier.background(TextMain, RoundedCornerShape(10.dp)).padding(8.dp)) {
            QrCode(promo.url, Modifier.size(132.dp))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // With no image, the row holds only the title.
                promo.image?.let { src ->
                    AsyncImage(
                        // Относительный путь дополняется адресом сайта
                        model = if (src.startsWith("/")) "https://media.example$src" else src,
                        contentDescription = null, modifier = Modifier.size(40.dp),
                    )
                }
                Text(promo.title, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            }
            Text(promo.text, color = TextSoft, fontSize = 14.sp, lineHeight = 20.sp)
            // A blank hint, including one of only spaces, is skipped entirely rather than leaving
            // an empty line.
            if (promo.hint.isNotBlank()) Text(promo.hint, color = Muted, fontSize = 12.sp)
        }
    }
}

/** Диалог со ссылкой в виде QR-кода для открытия на телефоне. При открытии фокус
 *  ставится на кнопку «Закрыть». */
@Composable
fun LinkQrDialog(title: String, text: String, url: String, onDismiss: () -> Unit) {
    // The requester is remembered so the same instance stays attached to the close button across
    // recompositions.
    val closeFr = remember { FocusRequester() }
    // Keyed on Unit, the effect runs once each time the dialog enters composition. runCatching
    // swallows the exception requestFocus throws if the requester is not yet attached, in which
    // case focus stays where it was.
    LaunchedEffect(Unit) {
        runCatching { closeFr.requestFocus() }
    }
    Dialog(onDismissRequest = onDismiss) {
        Row(
            Modifier.background(Panel, RoundedCornerShape(16.dp)).padding(28.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.background(TextMain, RoundedCornerShape(10.dp)).padding(8.dp)) {
                QrCode(url, Modifier.size(170.dp))
            }
            Column(Modifier.width(280.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(title, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                if (text.isNotBlank()) Text(text, color = TextSoft, fontSize = 13.sp, lineHeight = 18.sp)
                Text("Наведи камеру телефона на QR-код", color = Muted, fontSize = 12.sp)
                Text(url.removePrefix("https://"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // The focusRequester modifier links this button to closeFr, which is what lets the
                // effect above move focus here.
                KButton("Закрыть", onDismiss, Modifier.focusRequester(closeFr))
            }
        }
    }
}

/** Диалог с QR-кодом трейлера для просмотра на телефоне. При открытии фокус
 *  ставится на кнопку «Закрыть». */
@Composable
fun TrailerQrDialog(url: String, onDismiss: () -> Unit) {
    // Same focus arrangement as LinkQrDialog: one remembered requester, one attempt on entry, and
    // any failure ignored.
    val closeFr = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        runCatching { closeFr.requestFocus() }
    }
    Dialog(onDismissRequest = onDismiss) {
        Row(
            Modifier.background(Panel, RoundedCornerShape(16.dp)).padding(28.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.background(TextMain, RoundedCornerShape(10.dp)).padding(8.dp)) {
                // Unlike the link dialog, this one shows neither the address as text nor a title
                // from the caller; only the code carries the URL.
                QrCode(url, Modifier.size(170.dp))
            }
            Column(Modifier.width(260.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Трейлер на телефоне", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Text(
                    "На телевизоре нет приложения YouTube. Наведи камеру телефона на QR-код — трейлер откроется там.",
                    color = TextSoft, fontSize = 14.sp, lineHeight = 20.sp,
                )
                Box(Modifier.padding(top = 6.dp)) {
                    // The close button sits in a padded box for spacing, and focus lands on it
                    // through closeFr.
                    KButton("Закрыть", onDismiss, Modifier.focusRequester(closeFr))
                }
            }
        }
    }
}
