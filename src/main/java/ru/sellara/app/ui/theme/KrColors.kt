package ru.sellara.app.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Фирменная палитра: изумруд — деньги и успех, золото — акценты, рубин — ошибки и запреты. */
object KrColors {
    val emerald = Color(0xFF0F9D6E)
    val emeraldBright = Color(0xFF2FD39A)
    val emeraldDark = Color(0xFF0A5C40)
    val gold = Color(0xFFD4A83A)
    val ruby = Color(0xFFC62848)
    val ink = Color(0xFF14201B)

    /** Фон банковской карты: от тёмного изумруда к изумруду. */
    val cardGradient: Brush = Brush.linearGradient(listOf(emeraldDark, emerald))
}
