package android.net

/**
 * Мини-мост `android.net.ConnectivityManager` на ПК. Метод
 * [isActiveNetworkMetered] всегда возвращает `false`, как если бы
 * мы работали через безлимитный канал.
 */
class ConnectivityManager {
    /** ПК всегда считается «безлимитным подключением». */
    fun isActiveNetworkMetered(): Boolean = false
}
