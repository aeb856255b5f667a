/*
 * Letterbox fitting of the remote screen into a container, and mapping of pointer positions onto
 * it.
 */
package eu.renbelor.svremote

fun fitRemoteViewport(
    sourceWidth: Int,
    sourceHeight: Int,
    containerWidth: Float,
    containerHeight: Float,
): RemoteViewport? {
    // Zero or negative sizes have no valid fit, so callers get null.
    if (sourceWidth <= 0 || sourceHeight <= 0 || containerWidth <= 0f || containerHeight <= 0f) {
        return null
    }

    // The smaller ratio keeps the aspect and fits both sides: 1920x1080 into 1000x1000 gives
    // 0.5208, so 1000x562.5 with top 218.75.
    val scale = minOf(
        containerWidth / sourceWidth.toFloat(),
        containerHeight / sourceHeight.toFloat(),
    )
    val fittedWidth = sourceWidth.toFloat() * scale
    val fittedHeight = sourceHeight.toFloat() * scale
    return RemoteViewport(
        left = (containerWidth - fittedWidth) / 2f,
        top = (containerHeight - fittedHeight) / 2f,
        width = fittedWidth,
        height = fittedHeight,
    )
}

fun normalizeRemotePointer(
    pointerX: Float,
    pointerY: Float,
    sourceWidth: Int,
    sourceHeight: Int,
    containerWidth: Float,
    containerHeight: Float,
): Pair<Float, Float>? {
    val viewport = fitRemoteViewport(sourceWidth, sourceHeight, containerWidth, containerHeight) ?: return null
    // Pointers in the letterbox bars map to no remote point.
    if (pointerX < viewport.left || pointerY < viewport.top ||
        pointerX > viewport.left + viewport.width || pointerY > viewport.top + viewport.height
    ) {
        return null
    }
    // Coercion absorbs float rounding at the edges; in the example above, (500, 500) maps to (0.5,
    // 0.5).
    return Pair(
        ((pointerX - viewport.left) / viewport.width).coerceIn(0f, 1f),
        ((pointerY - viewport.top) / viewport.height).coerceIn(0f, 1f),
    )
}
