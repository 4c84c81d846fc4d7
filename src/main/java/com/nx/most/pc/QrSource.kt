package com.nx.most.pc

/** Откуда берётся QR-код; [nothing] — сообщение, если код не найден. */
enum class QrSource(
    val nothing: String,
) {
    /**
     * Each source's text is what the user sees when no code is found there.
     */
    SCREEN("На экране нет QR-кода — откройте его так, чтобы он был виден целиком"),
    FILE("На картинке не нашёлся QR-код"),
    CLIPBOARD("В буфере обмена нет картинки с QR-кодом"),
}
