/*
 * Loads a markdown algorithm guide, caches it, and answers two kinds of lookup against it.
 * resolveRecommendation normalizes a question and scores it against phrase rows parsed from the
 * guide's "Keyword map" section. It then takes a summary excerpt from the "## 10. Full algorithm
 * cards" part and builds a recommendation with randomisation JSON, requirement names and a
 * rationale. searchSections splits the guide at "## " headings and ranks the sections by term
 * hits, weighting heading hits more. Both caches fill lazily with double-checked locking on
 * volatile fields, and the keyword map is parsed from the already-loaded guide text.
 */
package com.jalvelio.algorithm.guide;

import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Loads {@code ECOSYSTEM_ALGORITHMS.md} and resolves natural-language
 * queries to approach / sub_approach recommendations via keyword matching and section search.
 */
@Component
public class AlgorithmSelectionGuideService {

    public static final String RESOURCE_URI = "ecosystem://algorithms/selection-guide";

    private static final Logger LOGGER = LogManager.getLogger(AlgorithmSelectionGuideService.class.getName());
    /**
     * Resolved against the class loader's root, so the file must sit under an "ecosystem" folder
     * on the classpath.
     */
    private static final String CLASSPATH_LOCATION = "ecosystem/ECOSYSTEM_ALGORITHMS.md";
    /**
     * The lookahead is zero-width, so each chunk keeps its own "## " heading line. A level-3
     * heading does not match because its third character is "#", not a space.
     */
    private static final Pattern HEADING_SPLIT = Pattern.compile("(?=\\n## )");
    /**
     * Splits card text before level-3 and level-4 headings only, so each algorithm card becomes
     * one chunk that still starts with its heading.
     */
    private static final Pattern SUBHEADING_SPLIT = Pattern.compile("(?=\n#{3,4} )");
    /**
     * Matches a table row of phrases, a backticked approach and a possibly empty backticked
     * sub_approach. For example, "| risk averse, cautious | `behaviorAlgos` | `riskAversion` |"
     * yields those three groups. Separator rows such as "|---|" lack backticks and do not match.
     */
    private static final Pattern KEYWORD_ROW = Pattern.compile(
            "\\|\\s*([^|]+?)\\s*\\|\\s*`([^`]+)`\\s*\\|\\s*`([^`]*)`\\s*\\|");
    private static final Pattern BACKTICK_ID = Pattern.compile("`([a-zA-Z][a-zA-Z0-9_]*)`");

    /**
     * Volatile so that a thread skipping the lock in the double-checked read sees a fully assigned
     * string.
     */
    private volatile String cachedGuideText;
    private volatile List<KeywordEntry> cachedKeywordMap;

    /** @return full markdown body of the algorithm selection guide */
    public String getGuideText() {
        // If loading throws, nothing is cached, so every later call tries loading again.
        if (cachedGuideText == null) {
            synchronized (this) {
                if (cachedGuideText == null) {
                    cachedGuideText = loadGuideText();
                }
            }
        }
        return cachedGuideText;
    }

    /**
     * Resolve a natural-language description to a structured algorithm recommendation.
     *
     * @param question e.g. "risk averse bandit for daily newsletter"
     */
    public Optional<AlgorithmRecommendation> resolveRecommendation(String question) {
        // Lowercased, with underscores turned into spaces and runs of whitespace collapsed, so
        // "Risk_Averse  Bandit" and "risk averse bandit" compare equal.
        String normalized = normalizeQuery(question);
        if (normalized.isEmpty()) {
            return Optional.empty();
        }

        Optional<KeywordEntry> keywordMatch = findBestKeywordMatch(normalized);
        if (keywordMatch.isEmpty()) {
            return Optional.empty();
        }

        KeywordEntry entry = keywordMatch.get();
        String approach = entry.approach();
        // Keyword rows always carry a trimmed sub_approach, possibly empty. The empty string is
        // what the later blank checks and the JSON field expect.
        String subApproach = entry.subApproach() == null ? "" : entry.subApproach().trim();

        String displayName = resolveDisplayName(approach, subApproach);
        // An empty detail means no card was found; the requirement checks and rationale then fall
        // back to fixed rules.
        String detail = findAlgorithmCardExcerpt(approach, subApproach).orElse("");
        JSONObject config = new JSONObject();
        JSONObject randomisation = new JSONObject();
        randomisation.put("approach", approach);
        randomisation.put("sub_approach", subApproach);
        config.put("randomisation", randomisation);

        List<String> requirements = new ArrayList<>();
        // Requirement names come partly from the card text and partly from fixed approach and
        // sub_approach ids. Several can apply at once, and the list may stay empty.
        if (detail.toLowerCase(Locale.ROOT).contains("lookup parameters")) {
            requirements.add("Lookup Parameters");
        }
        if ("QLearning".equals(approach)) {
            requirements.add("plugin.reward");
        }
        if ("Network".equals(approach)) {
            requirements.add("co-occurrence data");
        }
        if ("generative".equals(subApproach)) {
            requirements.add("randomisation.prompt");
            requirements.add("randomisation.prompt_parameters");
        }

        String rationale = buildRationale(approach, subApproach, displayName, detail);
        // The engine name and the "high" confidence are fixed, since reaching here already means
        // the keyword score passed its threshold. The detail is cut to 900 characters.
        return Optional.of(new AlgorithmRecommendation(
                "Dynamic Engagement",
                approach,
                subApproach,
                displayName,
                "high",
                rationale,
                requirements,
                config,
                trimDetail(detail),
                entry.matchedPhrase()));
    }

    /**
     * Search guide sections by keyword terms.
     */
    public List<GuideSection> searchSections(String query, int limit) {
        // Null or blank input returns an empty list without loading the guide.
        String normalizedQuery = query == null ? "" : query.trim();
        if (normalizedQuery.isEmpty()) {
            return List.of();
        }
        List<String> terms = tokenize(normalizedQuery);
        if (terms.isEmpty()) {
            return List.of();
        }

        List<ScoredSection> scored = new ArrayList<>();
        for (GuideSection section : parseSections(getGuideText())) {
            // Sections whose heading contains "Agent contract" never appear in search results,
            // whatever their score.
            if (section.heading().contains("Agent contract")) {
                continue;
            }
            int score = scoreSection(section, terms);
            if (score > 0) {
                scored.add(new ScoredSection(section, score));
            }
        }
        // List.sort is stable, so sections with equal scores keep their order in the guide.
        scored.sort(Comparator.comparingInt(ScoredSection::score).reversed());
        // The limit is clamped to 1..10. A limit of 0 or a negative one still returns the single
        // best section, and 25 returns at most 10.
        int max = Math.max(1, Math.min(limit, 10));
        return scored.stream().limit(max).map(ScoredSection::section).collect(Collectors.toList());
    }

    /**
     * The heading keeps its "## " marker; text before the first heading gets the heading
     * "Overview".
     */
    public record GuideSection(String heading, String content) {}

    /**
     * Parsed once from the guide text. An empty result is cached as well, so a guide without
     * keyword rows is never reparsed.
     */
    private List<KeywordEntry> keywordMap() {
        if (cachedKeywordMap == null) {
            synchronized (this) {
                if (cachedKeywordMap == null) {
                    cachedKeywordMap = parseKeywordMap(getGuideText());
                }
            }
        }
        return cachedKeywordMap;
    }

    /**
     * Every phrase of every row is scored, and a strict greater-than keeps the first top scorer in
     * table order. A query equal to an approach or sub_approach id, ignoring case and spaces,
     * scores 100 too. For example, "risk aversion" compacts to "riskaversion", which equals
     * "riskAversion" lowercased.
     */
    private Optional<KeywordEntry> findBestKeywordMatch(String normalizedQuery) {
        String compact = normalizedQuery.replace(" ", "");
        KeywordEntry best = null;
        int bestScore = 0;

        for (KeywordEntry entry : keywordMap()) {
            for (String phrase : entry.phrases()) {
                String phraseNorm = normalizeQuery(phrase);
                String phraseCompact = phraseNorm.replace(" ", "");
                int score = scorePhraseMatch(normalizedQuery, compact, phraseNorm, phraseCompact);
                if (score > bestScore) {
                    bestScore = score;
                    // A fresh entry records which phrase won, so the recommendation can report the
                    // matching text.
                    best = new KeywordEntry(phrase, entry.phrases(), entry.approach(), entry.subApproach());
                }
            }

            String approachCompact = entry.approach().toLowerCase(Locale.ROOT);
            if (compact.equals(approachCompact) || normalizedQuery.equals(approachCompact)) {
                int score = 100;
                if (score > bestScore) {
                    bestScore = score;
                    best = new KeywordEntry(entry.approach(), entry.phrases(), entry.approach(),
                            entry.subApproach());
                }
            }
            if (!entry.subApproach().isBlank()) {
                String subCompact = entry.subApproach().toLowerCase(Locale.ROOT);
                if (compact.equals(subCompact) || normalizedQuery.equals(subCompact)) {
                    int score = 100;
                    if (score > bestScore) {
                        bestScore = score;
                        best = new KeywordEntry(entry.subApproach(), entry.phrases(), entry.approach(),
                                entry.subApproach());
                    }
                }
            }
        }

        // The lowest non-zero score is 70, so the 50 threshold accepts any match at all.
        return bestScore >= 50 ? Optional.ofNullable(best) : Optional.empty();
    }

    /**
     * Scores come in tiers: 100 for equal text with or without spaces, 80 for containment either
     * way, and 70 for containment once spaces are removed. For example, query "use qlearning now"
     * against phrase "q learning" fails the first two tests. Its compact form "useqlearningnow"
     * contains "qlearning", so it scores 70. A short query like "risk" inside a longer phrase also
     * scores 80.
     */
    private static int scorePhraseMatch(String query, String queryCompact, String phrase,
            String phraseCompact) {
        if (query.equals(phrase) || queryCompact.equals(phraseCompact)) {
            return 100;
        }
        if (query.contains(phrase) || phrase.contains(query)) {
            return 80;
        }
        if (queryCompact.contains(phraseCompact) || phraseCompact.contains(queryCompact)) {
            return 70;
        }
        return 0;
    }

    /**
     * Only the first section whose heading contains "Keyword map" is read, and the loop breaks
     * after it. The warning is logged only when such a section exists but yields no rows.
     */
    private static List<KeywordEntry> parseKeywordMap(String guideText) {
        List<KeywordEntry> entries = new ArrayList<>();
        boolean inKeywordSection = false;
        for (GuideSection section : parseSections(guideText)) {
            if (!section.heading().contains("Keyword map")) {
                continue;
            }
            inKeywordSection = true;
            for (String line : section.content().split("\n")) {
                Matcher matcher = KEYWORD_ROW.matcher(line.trim());
                if (matcher.find()) {
                    String phrasesRaw = matcher.group(1).trim();
                    // A matching row whose phrase cell is the column title is a header and is
                    // skipped.
                    if (phrasesRaw.equalsIgnoreCase("Phrases in user message")) {
                        continue;
                    }
                    String approach = matcher.group(2).trim();
                    String subApproach = matcher.group(3).trim();
                    List<String> phrases = Arrays.stream(phrasesRaw.split(","))
                            .map(String::trim)
                            .filter(p -> !p.isEmpty())
                            .collect(Collectors.toList());
                    // With no phrases, the approach stands in as the matched phrase. The phrase
                    // loop then has nothing to score, so only an exact id query can select that
                    // row.
                    entries.add(new KeywordEntry(phrases.isEmpty() ? approach : phrases.get(0), phrases,
                            approach, subApproach));
                }
            }
            break;
        }
        if (entries.isEmpty() && inKeywordSection) {
            LOGGER.warn("Algorithm keyword map parsed zero entries from ECOSYSTEM_ALGORITHMS.md");
        }
        return entries;
    }

    /**
     * Searches everything from the card-section heading to the end of the guide and returns the
     * first chunk that names the sub_approach, or the approach when there is none. A chunk
     * qualifies if it contains the id in backticks, contains it anywhere ignoring case, or has a
     * matching heading. So card order decides between chunks that mention the same id.
     */
    private Optional<String> findAlgorithmCardExcerpt(String approach, String subApproach) {
        String guide = getGuideText();
        int section10 = guide.indexOf("## 10. Full algorithm cards");
        if (section10 < 0) {
            return Optional.empty();
        }
        String cards = guide.substring(section10);
        String[] chunks = SUBHEADING_SPLIT.split(cards);
        String targetId = subApproach != null && !subApproach.isBlank() ? subApproach : approach;
        for (String chunk : chunks) {
            String lower = chunk.toLowerCase(Locale.ROOT);
            if (chunk.contains("`" + targetId + "`")
                    || lower.contains(targetId.toLowerCase(Locale.ROOT))
                    || headingMatchesAlgorithm(chunk, approach, subApproach)) {
                return Optional.of(extractCardSummary(chunk));
            }
        }
        return Optional.empty();
    }

    /**
     * The search for a line break starts at index 1 because chunks after a split begin with a
     * newline. The camelCase split turns "riskAversion" into "risk Aversion", which matches a
     * heading such as "### Risk Aversion" ignoring case.
     */
    private static boolean headingMatchesAlgorithm(String chunk, String approach, String subApproach) {
        int lineBreak = chunk.indexOf('\n', 1);
        String heading = lineBreak > 0 ? chunk.substring(0, lineBreak) : chunk;
        if (subApproach != null && !subApproach.isBlank()) {
            String spaced = subApproach.replaceAll("([a-z])([A-Z])", "$1 $2");
            if (heading.toLowerCase(Locale.ROOT).contains(spaced.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return heading.contains("`" + approach + "`");
    }

    /**
     * The heading line is dropped, then the "What it is", "When to use" and "When NOT" blocks are
     * joined. If none is present, the body is kept whole, or cut to its first 500 characters with
     * an ellipsis appended.
     */
    private static String extractCardSummary(String chunk) {
        String body = chunk.strip();
        int firstBreak = body.indexOf('\n');
        if (firstBreak > 0) {
            body = body.substring(firstBreak + 1).trim();
        }
        StringBuilder summary = new StringBuilder();
        appendLabeledBlock(body, "**What it is:**", summary);
        appendLabeledBlock(body, "**When to use:**", summary);
        appendLabeledBlock(body, "**When NOT:**", summary);
        if (summary.isEmpty()) {
            return body.length() > 500 ? body.substring(0, 500) + "…" : body;
        }
        return summary.toString().trim();
    }

    /**
     * Only the first occurrence of the label is used. Its block runs to the nearest later known
     * label or "---" rule, or to the end of the body. For example, "**What it is:** A bandit.
     * **When to use:** daily" gives "What it is: A bandit.", and blocks are joined by a blank
     * line.
     */
    private static void appendLabeledBlock(String body, String label, StringBuilder out) {
        int idx = body.indexOf(label);
        if (idx < 0) {
            return;
        }
        int start = idx + label.length();
        int end = body.length();
        for (String next : List.of("**When to use:**", "**When NOT:**", "**Requirements:**",
                "**Defaults:**", "**Cold-start:**", "---")) {
            int nextIdx = body.indexOf(next, start);
            if (nextIdx > idx && nextIdx < end && !next.equals(label)) {
                end = nextIdx;
            }
        }
        String block = body.substring(start, end).trim();
        if (!block.isEmpty()) {
            if (!out.isEmpty()) {
                out.append("\n\n");
            }
            out.append(label.replace("**", "")).append(' ').append(block);
        }
    }

    /**
     * A non-blank sub_approach takes precedence over the approach. Ids not listed here are
     * returned unchanged as the display name.
     */
    private static String resolveDisplayName(String approach, String subApproach) {
        if (subApproach != null && !subApproach.isBlank()) {
            return switch (subApproach) {
                case "lossAversion" -> "Loss Aversion";
                case "riskAversion" -> "Risk Aversion";
                case "prospectTheory" -> "Prospect Theory";
                case "sentimentalEquilibrium" -> "Sentimental Equilibrium";
                case "coverageAwareThompson" -> "Coverage-Aware Thompson";
                case "longTailBoostMF" -> "Long-Tail Boost MF";
                case "generative" -> "Generative";
                default -> subApproach;
            };
        }
        return switch (approach) {
            case "binaryThompson" -> "Ecosystem Rewards (binaryThompson)";
            case "epsilonGreedy" -> "Epsilon Greedy";
            case "naiveBayes" -> "Bayesian Probabilistic (naiveBayes)";
            case "QLearning" -> "Q-Learning";
            case "Network" -> "Network Analysis (PageRank)";
            case "behaviorAlgos" -> "Human Behavioral (behaviorAlgos)";
            default -> approach;
        };
    }

    /**
     * The excerpt holds the marker only if it falls inside a kept labeled block or the
     * 500-character fallback. Then the text after it, without a leading blockquote ">", becomes
     * the rationale. Otherwise a template sentence is built, depending on whether a sub_approach
     * is set.
     */
    private static String buildRationale(String approach, String subApproach, String displayName, String detail) {
        if (detail.contains("Example agent response:")) {
            int idx = detail.indexOf("Example agent response:");
            String example = detail.substring(idx).replace("Example agent response:", "").trim();
            if (example.startsWith(">")) {
                example = example.substring(1).trim();
            }
            if (!example.isBlank()) {
                return example;
            }
        }
        if (!subApproach.isBlank()) {
            return displayName + " uses approach behaviorAlgos with sub_approach " + subApproach
                    + ". Behavioral types require both fields in randomisation config.";
        }
        return displayName + " maps to approach " + approach
                + " for online Dynamic Engagement learning from /response feedback.";
    }

    private static String trimDetail(String detail) {
        if (detail == null || detail.isBlank()) {
            return "";
        }
        // The result can be 901 characters long, because the ellipsis comes after the first 900.
        return detail.length() > 900 ? detail.substring(0, 900) + "…" : detail;
    }

    private static String normalizeQuery(String query) {
        if (query == null) {
            return "";
        }
        return query.toLowerCase(Locale.ROOT)
                .replace('_', ' ')
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * The classpath is tried first, and a read error there is only logged. Next comes
     * ECOSYSTEM_ALGORITHMS.md in the working directory, and if neither yields text the method
     * throws.
     */
    private static String loadGuideText() {
        try (InputStream in = AlgorithmSelectionGuideService.class.getClassLoader()
                .getResourceAsStream(CLASSPATH_LOCATION)) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            LOGGER.warn("Could not load algorithm guide from classpath: " + e.getMessage());
        }
        Path repoRoot = Path.of(System.getProperty("user.dir", "."), "ECOSYSTEM_ALGORITHMS.md");
        if (Files.isRegularFile(repoRoot)) {
            try {
                LOGGER.info("Loading algorithm guide from repo root: " + repoRoot);
                return Files.readString(repoRoot, StandardCharsets.UTF_8);
            } catch (IOException e) {
                LOGGER.error("Failed to read algorithm guide from " + repoRoot + ": " + e.getMessage(), e);
            }
        }
        throw new IllegalStateException(
                "ECOSYSTEM_ALGORITHMS.md not found on classpath (" + CLASSPATH_LOCATION + ") or at " + repoRoot);
    }

    /**
     * Blank chunks are dropped. A heading with no following line gets an empty body.
     */
    private static List<GuideSection> parseSections(String guideText) {
        String[] chunks = HEADING_SPLIT.split(guideText);
        List<GuideSection> sections = new ArrayList<>();
        for (String chunk : chunks) {
            if (chunk.isBlank()) {
                continue;
            }
            String trimmed = chunk.stripLeading();
            if (!trimmed.startsWith("## ")) {
                sections.add(new GuideSection("Overview", trimmed));
                continue;
            }
            int lineBreak = trimmed.indexOf('\n');
            String heading = lineBreak > 0 ? trimmed.substring(0, lineBreak).strip() : trimmed.strip();
            String body = lineBreak > 0 ? trimmed.substring(lineBreak + 1).strip() : "";
            sections.add(new GuideSection(heading, body));
        }
        return sections;
    }

    /**
     * Splits on anything but letters, digits and underscores, drops one-character tokens and
     * removes duplicates. For example, "Q-learning reward" becomes ["learning", "reward"].
     */
    private static List<String> tokenize(String query) {
        return Arrays.stream(query.toLowerCase(Locale.ROOT).split("[^a-z0-9_]+"))
                .filter(token -> token.length() >= 2)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Matching is by substring, so "bandit" also hits "Bandits". A term scores 4 if it appears in
     * the heading, otherwise 1 if it appears in the body. For example, terms ["bandit", "daily"]
     * against heading "## 3. Bandits" with "daily" in the body score 5.
     */
    private static int scoreSection(GuideSection section, List<String> terms) {
        String haystack = (section.heading() + "\n" + section.content()).toLowerCase(Locale.ROOT);
        int score = 0;
        for (String term : terms) {
            if (haystack.contains(term)) {
                score += section.heading().toLowerCase(Locale.ROOT).contains(term) ? 4 : 1;
            }
        }
        return score;
    }

    /**
     * matchedPhrase is the row's first phrase after parsing, but the phrase or id that actually
     * won once returned from findBestKeywordMatch.
     */
    private record KeywordEntry(
            String matchedPhrase,
            List<String> phrases,
            String approach,
            String subApproach) {
    }

    private record ScoredSection(GuideSection section, int score) {
    }
}
