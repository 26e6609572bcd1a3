package ru.sellara.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

// Зависимости (ApiService/SessionStore/AuthRepository) — через ручной DI ServiceLocator;
// ViewModel — через ServiceLocator.factory.
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enabled before setContent, so content is drawn behind the system bars from the first
        // frame.
        enableEdgeToEdge()
        // Гарантированная инициализация DI до первого setContent (вызов идемпотентен).
        ServiceLocator.init(applicationContext)
        setContent {
        }
    }
}
