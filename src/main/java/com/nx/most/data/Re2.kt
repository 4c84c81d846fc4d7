/*
 * Checks whether a regular expression uses only syntax that RE2 accepts, by running a one-pass
 * recursive-descent parser that stops at the first construct it rejects. problem creates a fresh
 * Parser, whose cursor i is shared by all parse methods. alternation calls concat once per branch,
 * and concat reads one item at a time and hands it to repeat, group, perlGroup, charClass or
 * escape; group calls back into alternation. Any failure throws Bad, which problem turns into its
 * reason text. The Node tree records only nesting and brace repeat bounds, just enough for
 * repeatIsValid to limit nested copy counts.
 */
package com.nx.most.data

/**
 * Проверка регулярного выражения на синтаксис RE2: без обратных ссылок,
 * просмотра вперёд/назад, атомарных групп и т. п.
 */
object Re2 {

    /** Проверка [pattern]. null — регулярка годится для RE2; иначе причина. */
    fun problem(pattern: String): String? = try {
        // A new Parser per call means the cursor, depth and group-name set never carry over
        // between patterns. null is returned only when parse consumed the whole pattern without
        // throwing.
        Parser(pattern).parse(); null
    } catch (e: Bad) {
        e.reason
    }

    /**
     * Built with suppression and a writable stack trace both disabled, so throwing it does not
     * fill in a stack trace; problem reads only reason.
     */
    private class Bad(val reason: String) : Exception(reason, null, false, false)

    /** Упрощённое дерево выражения: хранит ровно столько, чтобы проверить
     *  вложенные повторения {m,n}. */
    private class Node(val min: Int = 0, val max: Int = 0, val isRepeat: Boolean = false) {
        /**
         * Children in order: the branches of an alternation, the items of a concatenation, or the
         * single operand of a repeat.
         */
        val subs = ArrayList<Node>(1)
    }

    /**
     * Upper bound for each {m,n} count, and also for the product of nested brace counts checked by
     * repeatIsValid.
     */
    private const val MAX_REPEAT = 1000
    /**
     * Limit on nested parentheses, enforced by group so that the recursion stays bounded.
     */
    private const val MAX_DEPTH = 1000
    private const val LOOKAROUND = "просмотр вперёд/назад — (?=…), (?!…), (?<=…), (?<!…) — не поддерживается"
    private const val BACKREF = "обратные ссылки — \\1, \\k<…>, (?P=…) — не поддерживаются"

    /** Канонизация имени для проверки по таблице UNICODE: нижний регистр, без пробелов,
     *  «_» и «-». */
    private fun canonical(name: String): String {
        val lower = name.lowercase()
        val sb = StringBuilder()
        // Example: "Old_Italic" and "old-italic" both become "olditalic".
        for (c in lower) if (c != ' ' && c != '_' && c != '-') sb.append(c)
        return sb.toString()
    }

    /**
     * Only ASCII digits and letters, compared by code; letters from other scripts count as not
     * alphanumeric.
     */
    private fun isAlnum(c: Int) = c in 0x30..0x39 || c in 0x61..0x7a || c in 0x41..0x5a

    /**
     * Value of an ASCII hex digit in either case, or -1 for any other character, which callers
     * treat as an error.
     */
    private fun hex(c: Int) = when (c) {
        in 0x30..0x39 -> c - 0x30
        in 0x61..0x66 -> c - 0x61 + 10
        in 0x41..0x46 -> c - 0x41 + 10
        else -> -1
    }

    // POSIX-классы внутри [...]: [:имя:] и [:^имя:].
    private val POSIX = setOf(
        "alnum", "alpha", "ascii", "blank", "cntrl", "digit", "graph", "lower",
        "print", "punct", "space", "upper", "word", "xdigit",
    ).flatMap { listOf("[:$it:]", "[:^$it:]") }.toSet()

    // Допустимые имена для \p{…} / \pX, канонизированные (см. canonical).
    private val UNICODE: HashSet<String> = (
        "adlam ahom anatolianhieroglyphs any arabic armenian ascii assigned avestan " +
            "balinese bamum bassavah batak bengali beriaerfe bhaiksuki bopomofo brahmi braille " +
            "buginese buhid c canadianaboriginal carian casedletter caucasianalbanian cc cf " +
            "chakma cham cherokee chorasmian closepunctuation cn cntrl co combiningmark " +
            "common connectorpunctuation control coptic cs cuneiform currencysymbol cypriot " +
            "cyprominoan cyrillic dashpunctuation decimalnumber deseret devanagari digit " +
            "divesakuru dogra duployan egyptianhieroglyphs elbasan elymaic enclosingmark " +
            "ethiopic finalpunctuation format garay georgian glagolitic gothic grantha greek " +
            "gujarati gunjalagondi gurmukhi gurungkhema han hangul hanifirohingya hanunoo " +
            "hatran hebrew hiragana imperialaramaic inherited initialpunctuation " +
            "inscriptionalpahlavi inscriptionalparthian javanese kaithi kannada katakana kawi " +
            "kayahli kharoshthi khitansmallscript khmer khojki khudawadi kiratrai l lao " +
            "latin lc lepcha letter letternumber limbu lineara linearb lineseparator lisu ll " +
            "lm lo lowercaseletter lt lu lycian lydian m mahajani makasar malayalam mandaic " +
            "manichaean marchen mark masaramgondi mathsymbol mc me medefaidrin meeteimayek " +
            "mendekikakui meroiticcursive meroitichieroglyphs miao mn modi modifierletter " +
            "modifiersymbol mongolian mro multani myanmar n nabataean nagmundari nandinagari " +
            "nd newa newtailue nko nl no nonspacingmark number nushu nyiakengpuachuehmong " +
            "ogham olchiki oldhungarian olditalic oldnortharabian oldpermic oldpersian " +
            "oldsogdian oldsoutharabian oldturkic olduyghur olonal openpunctuation oriya " +
            "osage osmanya other otherletter othernumber otherpunctuation othersymbol p " +
            "pahawhhmong palmyrene paragraphseparator paucinhau pc pd pe pf phagspa " +
            "phoenician pi po privateuse ps psalterpahlavi punct punctuation rejang runic s " +
            "samaritan saurashtra sc separator sharada shavian siddham sidetic signwriting " +
            "sinhala sk sm so sogdian sorasompeng soyombo spaceseparator spacingmark " +
            "sundanese sunuwar surrogate sylotinagri symbol syriac tagalog tagbanwa taile " +
            "taitham taiviet taiyo takri tamil tangsa tangut telugu thaana thai tibetan " +
            "tifinagh tirhuta titlecaseletter todhri tolongsiki toto tulutigalari ugaritic " +
            "unassigned uppercaseletter vai vithkuqi wancho warangciti yezidi yi z " +
            "zanabazarsquare zl zp zs "
        ).split(' ').filter { it.isNotEmpty() }.toHashSet()

    /**
     * Рекурсивный разбор выражения; при первой недопустимой конструкции бросает [Bad].
     */
    private class Parser(private val s: String) {
        // Every parse method consumes what it recognises and leaves i on the first character it
        // did not consume.
        private var i = 0
        private var depth = 0      // текущая вложенность скобок
        private val names = HashSet<String>()   // имена групп: RE2 не допускает повторов
        // alternation consumes every '|' and returns only at the end or at ')', so any text left
        // here must start with an unmatched ')'.
        fun parse() { alternation(); if (i < s.length) throw Bad("лишняя «)»") }

        // Called with i just past the quantifier, and wraps the last item of node. min and max are
        // used only when brace is true; '*', '+' and '?' pass zeros and produce a node with
        // isRepeat false, which repeatIsValid does not count.
        private fun repeat(node: Node, lastRepeat: Boolean, min: Int, max: Int, brace: Boolean) {
            // The lazy '?' is consumed before the check below, so "a*?" passes while "a**" and
            // "a{2}{3}" fail.
            if (i < s.length && s[i] == '?') i++                            // lazy
            if (lastRepeat) throw Bad("повторение повторения (*+, ++, {2}{3} и т. п.) не поддерживается")
            // Nothing comes before the quantifier in this branch, as in "*a", "a|+b", or "(?i)*"
            // at the start.
            if (node.subs.isEmpty()) throw Bad("повторять нечего")
            // The operand is taken out of node and put back inside the repeat, so node keeps one
            // child per item. Only brace counts of 2 or more go through the nesting check, because
            // {0}, {1} and {0,1} cannot increase the size.
            val re = Node(min, max, brace).also { it.subs += node.subs.removeAt(node.subs.size - 1) }
            // Вложенные {m,n} не должны давать больше MAX_REPEAT копий.
            if (brace && (min >= 2 || max >= 2) && !repeatIsValid(re, MAX_REPEAT)) {
                throw Bad("вложенные повторения дают больше $MAX_REPEAT копий")
            }
            node.subs += re
        }

        // Walks down the subtree and divides the remaining budget by each brace count it meets;
        // fails when a count is larger than what is left. Example: for (a{10}){200}, the budget
        // 1000 divided by 200 leaves 5, and the inner 10 is more than 5, so it fails; (a{5}){200}
        // passes.
        private fun repeatIsValid(re: Node, limit: Int): Boolean {
            var n = limit
            if (re.isRepeat) {
                val m = when {
                    re.max == 0 -> return true   // {0} всегда допустим
                    re.max < 0 -> re.min         // {n,} считается по min
                    else -> re.max               // {n,m} — по max
                }
                // Division rounds down, so after {3} the budget is 333. A count of 0, as in {0,},
                // leaves the budget unchanged instead of dividing by zero.
                if (m > n) return false;   if (m > 0) n /= m
            }
            // Non-repeat nodes, including those made by *, + and ?, pass the budget unchanged to
            // their children; a leaf has no children and is valid.
            return re.subs.all { repeatIsValid(it, n) }
        }

        // {n}, {n,}, {n,m}; null — не повтор, а литерал «{».
        private fun braceRepeat(): Pair<Int, Int>? {
            // A one-element array lets braceRepeatInt advance the position. i itself moves only
            // once the whole brace is known to be a repeat.
            val j = intArrayOf(i + 1)
            // min is var so that an upper bound too large to read can mark the pair as invalid.
            var min = braceRepeatInt(j) ?: return null
            if (j[0] >= s.length) return null
            // max is -1 for the open form {n,}, equal to min for {n}, and the parsed upper bound
            // for {n,m}; any other character after the number makes the brace a literal.
            val max = when (s[j[0]]) {
                ',' -> { j[0]++
                    if (j[0] >= s.length) return null
                    if (s[j[0]] == '}') -1 else {
                        val m = braceRepeatInt(j) ?: return null
                        if (m < 0) min = -1   // переполненная верхняя граница не должна читаться как {n,}
                        m
                    } }
                '}' -> min
                else -> return null
            }
            // Example: "{2,5}" ends with j on '}' and gives 2 to 5; "{2,5" or "{2x}" gives null,
            // and concat then treats the '{' as a literal.
            if (j[0] >= s.length || s[j[0]] != '}') return null
            i = j[0] + 1
            return min to max
        }
    
        // Число без ведущих нулей; слишком большое — -1.
        private fun braceRepeatInt(j: IntArray): Int? {
            // At least one digit is needed; a leading zero followed by another digit, as in {01},
            // is not read as a number.
            if (j[0] >= s.length || s[j[0]] !in '0'..'9') return null
            if (j[0] + 1 < s.length && s[j[0]] == '0' && s[j[0] + 1] in '0'..'9') return null
            var x = 0
            while (j[0] < s.length && s[j[0]] in '0'..'9') {
                // Once x reaches 100,000,000, the next digit sets it to -1 and it stays -1 while
                // the remaining digits are still consumed. So at most nine digits are kept, the
                // Int never overflows, and the caller rejects the negative value.
                if (x >= 100_000_000) x = -1 else if (x >= 0) x = x * 10 + (s[j[0]] - '0')
                j[0]++
            }
            return x
        }

        private fun alternation(): Node {
            val node = Node(); node.subs += concat()
            // Each '|' starts a new branch; an empty branch, as in "a|" or "|", gives an empty
            // concat node.
            while (i < s.length && s[i] == '|') { i++; node.subs += concat() }
            return node
        }

        private fun concat(): Node {
            // repeatLast records whether the previous item was a quantifier, so that repeat can
            // reject stacked quantifiers.
            val node = Node(); var repeatLast = false
            while (i < s.length) {
                val c = s[i]
                // Both stop characters are left for the caller: '|' for alternation, and ')' for
                // group or parse.
                if (c == ')' || c == '|') break
                repeatLast = when (c) {
                    '*', '+', '?' -> {
                        i++
                        repeat(node, repeatLast, 0, 0, false); true
                    }
                    '{' -> {
                        val r = braceRepeat()
                        // A brace that is not a valid repeat consumes only the '{'; the characters
                        // after it are read as ordinary items on later passes.
                        if (r == null) { i++; node.subs += Node(); false } else {
                            val (min, max) = r
                            // A negative min comes from a number too large to read; a max of -1 on
                            // its own means {n,} and is allowed. Example: {3,2} and {1001} fail,
                            // while {5,} passes.
                            if (min < 0 || min > MAX_REPEAT || max > MAX_REPEAT || (max >= 0 && min > max)) {
                                throw Bad("число повторений — от 0 до $MAX_REPEAT")
                            }
                            repeat(node, repeatLast, min, max, true); true
                        }
                    }
                    '(' -> {
                        // A flag-only group such as (?i) returns null and adds no item.
                        if (i + 1 < s.length && s[i + 1] == '?') perlGroup()?.let { node.subs += it }
                        else { i++; node.subs += group() }
                        false
                    }
                    '[' -> { charClass(); node.subs += Node(); false }
                    '\\' -> { escape(node); false }
                    else -> { i += Character.charCount(s.codePointAt(i)); node.subs += Node(); false }
                }
            }
            return node
        }

        // Entered with i just after the group opening, whether that is '(' or a name or flag
        // prefix. depth is restored only on success, because any failure ends the parse.
        private fun group(): Node {
            depth++
            if (depth > MAX_DEPTH) throw Bad("слишком глубокая вложенность скобок")
            val n = alternation()
            if (i < s.length && s[i] == ')') { i++; depth--; return n }
            throw Bad("нет закрывающей «)»")
        }

        // (?P<имя>…), (?<имя>…), (?:…) и флаги: (?i), (?i-s:…).
        private fun perlGroup(): Node? {
            // named matches (?P<…>, and angle matches (?<…>, which also covers lookbehind. The
            // length checks keep the index reads inside s.
            val named = s.length - i > 4 && s[i + 2] == 'P' && s[i + 3] == '<'
            val angle = s.length - i > 3 && s[i + 2] == '<'
            if (named || angle) {
                // For named groups s[i+2] is 'P', so angle is false; this line only rejects (?<=
                // and (?<!.
                if (angle && (s[i + 3] == '=' || s[i + 3] == '!')) throw Bad(LOOKAROUND)
                // The name ends at the first '>' after the group start.
                val end = s.indexOf('>', i)
                if (end < 0) throw Bad("не закрыто имя группы (?<…>")
                // Skips "(?P<" or "(?<". Example: "(?P<year>\d+)" gives "year" and leaves i on the
                // backslash.
                val name = s.substring(i + if (named) 4 else 3, end)
                // Only '_' and ASCII letters and digits are allowed, so names in other scripts are
                // rejected.
                if (name.isEmpty() || !name.all { it == '_' || isAlnum(it.code) }) {
                    throw Bad("недопустимое имя группы «$name»")
                }
                // add returns false when the same name appeared anywhere earlier in the pattern.
                if (!names.add(name)) throw Bad("повторное имя группы «$name»")
                i = end + 1
                return group()   // именованная группа разбирается как обычная
            }
            // Skips "(?"; what follows is an optional flag list that ends at ':' or ')'.
            i += 2
            // sawFlag records whether a flag followed the last '-', so "(?i-:", "(?-)" and a
            // second '-' are rejected, while "(?i)", "(?-s:" and "(?:" pass.
            var sawFlag = false; var negated = false
            while (i < s.length) {
                // A 'P' that reaches this loop was not followed by '<', as in (?P=name), so it is
                // reported as a back-reference.
                val c = s[i++]
                when (c) {
                    '!', '=' -> throw Bad(LOOKAROUND)
                    '>' -> throw Bad("атомарные группы (?>…) не поддерживаются")
                    'U', 'i', 'm', 's' -> sawFlag = true
                    '-' -> { if (negated) throw Bad("ошибка во флагах (?…)"); negated = true; sawFlag = false }
                    'P' -> throw Bad(BACKREF)
                    '#' -> throw Bad("комментарии (?#…) не поддерживаются")
                    '(' -> throw Bad("условия (?(…)…) не поддерживаются")
                    ':' -> {
                        if (negated && !sawFlag) throw Bad("ошибка во флагах (?…)")
                        return group()   // (?[флаги]:…)
                    }
                    ')' -> { if (negated && !sawFlag) throw Bad("ошибка во флагах (?…)")
                             return null }   // только флаги, узла не добавляет
                    else -> throw Bad(
                        if (c.isLetter()) "флаг «$c» не поддерживается — допустимы i, m, s, U"
                        else "конструкция «(?$c» не поддерживается",
                    )
                }
            }
            // Reached when the pattern ends inside the flag list, as in "(?i".
            throw Bad("нет закрывающей «)»")
        }

        private fun escape(node: Node) {
            // i is on the backslash; a backslash at the very end has nothing to escape.
            if (i + 1 >= s.length) throw Bad("«\\» в конце выражения")
            // Class and assertion escapes are accepted as single items with no further checks.
            when (s[i + 1]) {
                'p', 'P' -> unicodeClass()
                in "dDsSwWbBAz" -> i += 2
                'C' -> throw Bad("«\\C» не поддерживается")
                'Q' -> { // \Q…\E — литерал до «\E» или до конца выражения
                    // Example: "\Qa.b\E" moves i past "\E" and adds one item; a "\Q" with no "\E"
                    // takes the rest of the pattern as literal text.
                    val end = s.indexOf("\\E", i + 2)
                    val empty = (if (end < 0) s.length else end) == i + 2
                    i = if (end < 0) s.length else end + 2
                    if (empty) return   // пустой литерал узла не добавляет
                }
                else -> { escapeChar(); node.subs += Node(); return }
            }
            // Adds the single item for \p, the class and assertion escapes, and a non-empty \Q…\E;
            // the single-character branch adds its own item and returns before this line.
            node.subs += Node()
        }

        // Код символа, заданного экранированием после «\».
        private fun escapeChar(): Int {
            // Assumes i is on the backslash and steps past it.
            i++
            if (i >= s.length) throw Bad("«\\» в конце выражения")
            val c = s.codePointAt(i); i += Character.charCount(c)
            // Example: "\." returns '.'. ASCII letters and digits go on to the cases below, and
            // any that are not listed there are rejected.
            if (c < 0x80 && !isAlnum(c)) return c   // ASCII-пунктуация обозначает сама себя
            when (c) {
                'a'.code -> return 0x07; 'f'.code -> return 0x0c; 'n'.code -> return 0x0a
                'r'.code -> return 0x0d; 't'.code -> return 0x09; 'v'.code -> return 0x0b
                'x'.code -> {
                    // \x{…} takes one or more hex digits, up to the '}'.
                    if (i < s.length && s[i] == '{') {
                        i++; var r = 0; var n = 0
                        while (true) {
                            if (i >= s.length) throw Bad("ошибка в «\\x{…}»")
                            val d = s.codePointAt(i); i += Character.charCount(d)
                            if (d == '}'.code) break
                            val v = hex(d); if (v < 0) throw Bad("ошибка в «\\x{…}»")
                            r = r * 16 + v
                            // Checked after every digit, so r is at most 0x10FFFF before the next
                            // multiply and cannot overflow. Example: \x{1F600} gives 0x1F600, and
                            // \x{110000} fails.
                            if (r > 0x10ffff) throw Bad("ошибка в «\\x{…}»")
                            n++
                        }
                        // \x{} has no digits.
                        if (n == 0) throw Bad("ошибка в «\\x{…}»")
                        return r
                    }
                    // The short form needs exactly two hex digits; for example, \x41 gives 0x41.
                    val x = if (i < s.length) hex(s[i].code) else -1
                    val y = if (i + 1 < s.length) hex(s[i + 1].code) else -1
                    if (x < 0 || y < 0) throw Bad("после «\\x» нужны две шестнадцатеричные цифры")
                    i += 2; return x * 16 + y
                }
                '8'.code, '9'.code, 'k'.code -> throw Bad(BACKREF)
                in '0'.code..'7'.code -> {
                    // \1…\7 без следующей восьмеричной цифры — обратная ссылка
                    if (c != '0'.code && (i >= s.length || s[i] !in '0'..'7')) throw Bad(BACKREF)
                    var r = c - '0'.code
                    // Up to two more octal digits are read, so at most three in total. \101 gives
                    // 65 and \12 gives 10; in \1234 the '4' is left as a literal.
                    repeat(2) { if (i < s.length && s[i] in '0'..'7') { r = r * 8 + (s[i] - '0'); i++ } }
                    return r
                }
                else -> throw Bad("«\\${String(Character.toChars(c))}» не поддерживается")
            }
        }

        private fun unicodeClass() {
            var j = i + 2   // i на «\», j после p/P
            if (j >= s.length) throw Bad("неполный класс «\\p»")
            val name: String
            if (s[j] == '{') {
                // The name runs to the first '}' after the backslash. Example: "\p{Greek}" gives
                // "Greek".
                val end = s.indexOf('}', i)
                if (end < 0) throw Bad("не закрыт класс «\\p{…}»")
                name = s.substring(i + 3, end); j = end + 1
            } else {
                // One-character form: "\pL" gives the name "L".
                val c = s.codePointAt(j); j += Character.charCount(c)
                name = String(Character.toChars(c))
            }
            // A leading '^' negates the class and is dropped before the lookup. canonical makes
            // the match ignore case, spaces, '_' and '-', so \p{Old_Italic} and \p{olditalic} both
            // pass.
            if (canonical(name.removePrefix("^")) !in UNICODE) {
                throw Bad("класса «\\p{$name}» нет в RE2 (письменности — полным именем: \\p{Cyrillic})")
            }
            // i moves only after the name has been accepted.
            i = j
        }

        private fun charClass() {
            i++   // '['
            if (i < s.length && s[i] == '^') i++
            var first = true
            // first lets a ']' right after '[' or "[^" be a literal member, as in "[]a]"; after
            // that, the loop ends at the next ']'.
            while (!(i < s.length && s[i] == ']' && !first)) {
                first = false
                // Reaching the end of the pattern before ']' is an error.
                if (i >= s.length) throw Bad("нет закрывающей «]»")
                if (s.length - i > 2 && s[i] == '[' && s[i + 1] == ':') {
                    // If no ":]" follows, the '[' is read below as a literal member.
                    val e = s.indexOf(":]", i + 2)
                    if (e >= 0) {
                        // The whole "[:name:]" text is looked up, so "[:word:]" and "[:^digit:]"
                        // pass while "[:foo:]" fails.
                        val name = s.substring(i, e + 2)
                        if (name !in POSIX) throw Bad("неизвестный класс «$name»")
                        i = e + 2; continue
                    }
                }
                // Class shorthands and \p are taken as a whole and cannot start a range.
                if (s[i] == '\\' && i + 1 < s.length && when (s[i + 1]) {
                        'd', 'D', 's', 'S', 'w', 'W' -> true; 'p', 'P' -> true; else -> false }) {
                    if (s[i + 1] == 'p' || s[i + 1] == 'P') unicodeClass() else i += 2; continue
                }
                // classChar gives the code point of one member and decodes escapes.
                val lo = classChar()
                // A '-' before ']' or at the end is not a range; it is read as a literal member on
                // the next pass. Example: "[a-]" has the members 'a' and '-'.
                if (s.length - i >= 2 && s[i] == '-' && s[i + 1] != ']') {
                    i++; val hi = classChar()
                    // The bounds are compared as code points, so [a-z] passes and [z-a] fails. An
                    // escaped end goes through escapeChar, so "\d" as a range end is rejected
                    // there.
                    if (hi < lo) throw Bad("неверный диапазон в [...]: конец меньше начала")
                }
            }
            i++   // ']'
        }

        private fun classChar(): Int {
            if (i >= s.length) throw Bad("нет закрывающей «]»")
            // escapeChar steps past the backslash itself, so i stays on the backslash here.
            if (s[i] == '\\') return escapeChar()
            val c = s.codePointAt(i); i += Character.charCount(c); return c
        }
    }
}
