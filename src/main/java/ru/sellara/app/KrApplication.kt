package ru.sellara.app

import android.app.Application

/** Инициализация ручного DI один раз на процесс. */
class KrApplication : Application() {
    /**
     * Application.onCreate runs before any Activity, so DI exists first.
     */
    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
    }
}
