package xyz.ralrorio.tv.ui

/**
 * Private top-level, so only code in this file can name a picker.
 */
private enum class Picker { Genre, Year, Country, Order }
