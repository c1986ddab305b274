/*
 * A zero-argument callback bound to one title; invoking it passes that title to onClick.
 */
package xyz.ralrorio.tv.ui

private class PosterRowClick(
    private val onClick: (xyz.ralrorio.tv.data.Title) -> Unit,
    private val title: xyz.ralrorio.tv.data.Title,
) : Function0<Unit> {
    override fun invoke() {
        onClick(title)
    }
}
