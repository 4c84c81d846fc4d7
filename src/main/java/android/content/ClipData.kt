package android.content

/**
 * Мини-мост `android.content.ClipData` на ПК. Создаётся фабрикой
 * [ClipData.Companion.newPlainText]; хранит только метку, текст
 * и описание.
 */
class ClipData private constructor(val label: CharSequence, val text: CharSequence) {

    /**
     * Описательная часть — пустая обёртка с изменяемыми [ClipDescription.extras].
     */
    val description: ClipDescription = ClipDescription()

    companion object {
        // The factory is the only way to build a ClipData, because the constructor is private;
        // label and text are kept as given.
        fun newPlainText(label: CharSequence, text: CharSequence): ClipData =
            ClipData(label, text)
    }
}
