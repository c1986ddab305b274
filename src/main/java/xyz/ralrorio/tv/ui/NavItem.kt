/*
 * Fixed navigation entries, each pairing a Russian label with a drawable resource id.
 */
package xyz.ralrorio.tv.ui

import xyz.ralrorio.tv.R

enum class NavItem(val label: String, val icon: Int) {
    Search("Поиск", R.drawable.ic_search), Home("Главная", R.drawable.ic_home),
    Movies("Фильмы", R.drawable.ic_movie), Series("Сериалы", R.drawable.ic_tv),
    /**
     * The embedded newline splits long labels across two lines.
     */
    Cartoons("Мульт-\nфильмы", R.drawable.ic_cartoon),
    Favorites("Избранное", R.drawable.ic_heart), Account("Настрой-\nки", R.drawable.ic_user),
}
