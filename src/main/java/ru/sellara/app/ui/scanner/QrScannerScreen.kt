/*
 * Shows a camera-based QR scanner. It checks the camera permission, asks for it once on first
 * show, and offers a button to ask again if it was refused. Once permission is held, CameraPreview
 * binds a back-camera preview and a QrAnalyzer image analysis to the screen's lifecycle owner.
 * Each decoded text is passed to onResult on the main thread. The camera is unbound and the
 * analysis thread shut down when the preview leaves the composition or the lifecycle owner
 * changes.
 */
package ru.sellara.app.ui.scanner

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.Executors

/** Сканер QR: разрешение на камеру, превью и распознавание кода; текст кода уходит в [onResult]. */
@Composable
fun QrScannerScreen(
    onResult: (String) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Seeded from the current permission at first composition; after that only the launcher's
    // result changes it.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED,
        )
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Keyed on Unit, so the request fires once when the screen enters the composition, not on
    // every recomposition. If permission is already held, nothing is launched.
    LaunchedEffect(Unit) {
        if (!granted) permission.launch(Manifest.permission.CAMERA)
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Сканировать QR", style = MaterialTheme.typography.headlineSmall)
        if (granted) {
            Text(
                "Наведите камеру на QR-код",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            CameraPreview(onResult, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(24.dp)))
        } else {
            Text("Чтобы сканировать QR-код, разрешите доступ к камере", style = MaterialTheme.typography.bodyMedium)
            // Lets the user ask again after refusing; the answer returns through the same launcher
            // into granted.
            Button(onClick = { permission.launch(Manifest.permission.CAMERA) }, modifier = Modifier.fillMaxWidth()) {
                Text("Разрешить доступ к камере")
            }
        }
        TextButton(onClick = onBack) { Text("Назад") }
    }
}

/** Превью камеры с QrAnalyzer, привязанные к жизненному циклу экрана, пока он показан. */
@Composable
private fun CameraPreview(onResult: (String) -> Unit, modifier: Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The analyzer below is created once, so it reads the callback through this holder and always
    // calls the latest onResult even if the caller passes a new lambda.
    val currentOnResult by rememberUpdatedState(onResult)
    // Remembered so the same view survives recomposition; the camera preview is attached to its
    // surface provider and AndroidView displays it.
    val previewView = remember { PreviewView(context) }
    // The analyzer decodes on its own thread; the text is handed over on the main thread.
    val analyzer = remember {
        QrAnalyzer { text -> ContextCompat.getMainExecutor(context).execute { currentOnResult(text) } }
    }

    // Keyed on the lifecycle owner: if it changes, this effect is disposed, the old binding is
    // released and the camera is bound again to the new owner.
    DisposableEffect(lifecycleOwner) {
        val analysisExecutor = Executors.newSingleThreadExecutor()
        val providerFuture = ProcessCameraProvider.getInstance(context)
        // Set in onDispose and read by the listener, which runs on the main executor, so a
        // provider that finishes loading after the screen is gone binds nothing.
        var disposed = false
        providerFuture.addListener({
            // Left before the camera was ready: nothing to bind.
            if (disposed) return@addListener
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            // STRATEGY_KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy, so
            // decoding always works on the newest frame instead of a growing queue.
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .also { it.setAnalyzer(analysisExecutor, analyzer) }
            // The listener runs only after the future has completed, so get() returns at once
            // here.
            val provider = providerFuture.get()
            // Clears any use cases previously bound to this provider before binding preview and
            // analysis together to the lifecycle owner.
            provider.unbindAll()
            provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        }, ContextCompat.getMainExecutor(context))
        onDispose {
            disposed = true
            // If the provider never finished loading, nothing was bound, so there is nothing to
            // unbind; the pending listener will then see disposed and return.
            if (providerFuture.isDone) providerFuture.get().unbindAll()
            // Stops the analysis thread from taking new frames; a frame already being analysed may
            // still finish.
            analysisExecutor.shutdown()
        }
    }

    Box(modifier = modifier.background(Color.Black)) {
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
    }
}
