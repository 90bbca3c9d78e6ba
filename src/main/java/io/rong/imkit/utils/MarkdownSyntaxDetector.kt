package io.rong.imkit.utils

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * A lightweight, weighted-scoring Markdown syntax detector: each matching rule adds
 * its weight to a score, and the text counts as markdown once the score reaches
 * the threshold.
 */
object MarkdownSyntaxDetector {
    private data class Rule(
        val name: String,
        val pattern: Regex,
        val weight: Int,
    )

    /**
     * Each rule counts once however often it matches. One inline code span alone scores 3 and
     * meets the default threshold, while a lone heading scores 2 and does not.
     */
    private val rules: List<Rule> =
        listOf(
            Rule("heading", Regex("^#{1,6}\\s+\\S", RegexOption.MULTILINE), 2),
            Rule("code", Regex("```[\\s\\S]*?```|`[^`\\n]+`"), 3),
            Rule("emphasis", Regex("\\*{1,2}[^*\\n]+\\*{1,2}|_{1,2}[^_\\n]+_{1,2}"), 2),
            Rule("ul", Regex("^[\\s]*[-*+]\\s+\\S", RegexOption.MULTILINE), 2),
            Rule("ol", Regex("^[\\s]*\\d+\\.\\s+\\S", RegexOption.MULTILINE), 2),
            Rule("link", Regex("!?\\[(?:[^\\]]+)]\\([^)]+\\)"), 3),
            Rule("blockquote", Regex("^>\\s+\\S", RegexOption.MULTILINE), 2),
            Rule("table", Regex("\\|.+\\|.+\\|\\s*\\n\\|[-:| ]+\\|"), 4),
            Rule("hr", Regex("^[-*_]{3,}\\s*$", RegexOption.MULTILINE), 1),
        )

    /**
     * @param text the message body
     * @param threshold minimum weighted score to qualify as markdown (default 3)
     * @param weights partial override of individual rule weights (rule name → weight)
     */
    @JvmOverloads
    fun hasMarkdownSyntax(
        text: String?,
        threshold: Int = 3,
        weights: Map<String, Int> = emptyMap(),
    ): Boolean {
        if (text.isNullOrBlank() || text.length < 3) return false

        var score = 0
        for (rule in rules) {
            val weight = weights[rule.name] ?: rule.weight
            // An override of zero or below switches a rule off, so it never lowers the score.
            if (weight > 0 && rule.pattern.containsMatchIn(text)) {
                score += weight
                // Stops at the first rule that reaches the threshold, so later patterns are never
                // run. A threshold of zero or less still needs one matching rule.
                if (score >= threshold) return true
            }
        }
        return false
    }
}
