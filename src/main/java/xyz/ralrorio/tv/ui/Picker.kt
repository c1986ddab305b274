/*
 * Lists four picker kinds as plain enum constants, carrying no data.
 */
package xyz.ralrorio.tv.ui

enum class Picker { Genre, Year, Country, Order }
