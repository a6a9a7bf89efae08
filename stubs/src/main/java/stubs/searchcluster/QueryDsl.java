package stubs.searchcluster;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Part of the search-cluster stand-in: evaluates query DSL (bool must / should / must_not, term,
 * terms, range, wildcard, exists, match_all) on one document. A bool clause may be an object or an
 * array; should is required only when the bool has no must. Values compare as numbers, as instants
 * when both are ISO dates, else as strings; a "field.raw" keyword sub-field reads its text field.
 */
final class QueryDsl {
    private QueryDsl() {
    }

    static boolean matches(JsonNode query, Map<String, JsonNode> doc) {
        Map.Entry<String, JsonNode> clause = query.fields().next();
        JsonNode body = clause.getValue();
        switch (clause.getKey()) {
            case "match_all":
                return true;
            // Only must, must_not and should are read here: a filter clause and
            // minimum_should_match are ignored, whereas a real cluster requires filter clauses to
            // match and honours minimum_should_match.
            case "bool":
                for (JsonNode must : clauses(body.get("must"))) {
                    if (!matches(must, doc)) {
                        return false;
                    }
                }
                for (JsonNode mustNot : clauses(body.get("must_not"))) {
                    if (matches(mustNot, doc)) {
                        return false;
                    }
                }
                List<JsonNode> should = clauses(body.get("should"));
                if (should.isEmpty() || !clauses(body.get("must")).isEmpty()) {
                    return true;
                }
                for (JsonNode one : should) {
                    if (matches(one, doc)) {
                        return true;
                    }
                }
                return false;
            case "term": {
                Map.Entry<String, JsonNode> term = body.fields().next();
                JsonNode expected = term.getValue().isObject() ? term.getValue().get("value") : term.getValue();
                return equal(value(doc, term.getKey()), expected);
            }
            case "terms": {
                Map.Entry<String, JsonNode> terms = body.fields().next();
                for (JsonNode expected : terms.getValue()) {
                    if (equal(value(doc, terms.getKey()), expected)) {
                        return true;
                    }
                }
                return false;
            }
            case "range": {
                Map.Entry<String, JsonNode> range = body.fields().next();
                JsonNode actual = value(doc, range.getKey());
                if (actual == null) {
                    return false;
                }
                Iterator<Map.Entry<String, JsonNode>> bounds = range.getValue().fields();
                while (bounds.hasNext()) {
                    Map.Entry<String, JsonNode> bound = bounds.next();
                    int c = compare(actual, bound.getValue());
                    // Any bound key other than gt, gte and lt counts as lte here, so a format or
                    // time_zone option would be compared as an upper bound, while a real cluster
                    // reads those as options.
                    boolean ok = bound.getKey().equals("gt") ? c > 0 : bound.getKey().equals("gte") ? c >= 0
                            : bound.getKey().equals("lt") ? c < 0 : c <= 0;
                    if (!ok) {
                        return false;
                    }
                }
                return true;
            }
            case "wildcard": {
                Map.Entry<String, JsonNode> wildcard = body.fields().next();
                JsonNode pattern = wildcard.getValue();
                if (pattern.isObject()) {
                    pattern = pattern.has("wildcard") ? pattern.get("wildcard") : pattern.get("value");
                }
                JsonNode actual = value(doc, wildcard.getKey());
                return actual != null && wildcardRegex(pattern.asText()).matcher(actual.asText()).matches();
            }
            case "exists":
                return value(doc, body.get("field").asText()) != null;
            default:
                throw new Failure(400, "parsing_exception", "unknown query [" + clause.getKey() + "]");
        }
    }

    /**
     * Orders two values, numbers before the rest when kinds differ.
     */
    static int compare(JsonNode a, JsonNode b) {
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        Instant ia = instant(a.asText());
        Instant ib = instant(b.asText());
        if (ia != null && ib != null) {
            return ia.compareTo(ib);
        }
        return a.asText().compareTo(b.asText());
    }

    static JsonNode value(Map<String, JsonNode> doc, String field) {
        JsonNode value = doc.get(field);
        if (value == null && field.endsWith(".raw")) {
            value = doc.get(field.substring(0, field.length() - 4));
        }
        return value == null || value.isNull() ? null : value;
    }

    private static boolean equal(JsonNode actual, JsonNode expected) {
        return actual != null && expected != null && !expected.isNull() && compare(actual, expected) == 0;
    }

    private static List<JsonNode> clauses(JsonNode node) {
        List<JsonNode> list = new ArrayList<>();
        if (node != null && node.isArray()) {
            node.forEach(list::add);
        } else if (node != null) {
            list.add(node);
        }
        return list;
    }

    private static BigDecimal number(JsonNode node) {
        if (node.isNumber()) {
            return node.decimalValue();
        }
        try {
            return node.isTextual() && node.asText().matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(node.asText()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Instant instant(String text) {
        try {
            return Instant.parse(text);
        } catch (RuntimeException notInstant) {
            try {
                return LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant();
            } catch (RuntimeException notDate) {
                return null;
            }
        }
    }

    /**
     * '*' any run of characters, '?' one character, '\' takes the next character as it is.
     */
    private static Pattern wildcardRegex(String wildcard) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < wildcard.length(); i++) {
            char ch = wildcard.charAt(i);
            if (ch == '\\' && i + 1 < wildcard.length()) {
                regex.append(Pattern.quote(String.valueOf(wildcard.charAt(++i))));
            } else if (ch == '*') {
                regex.append(".*");
            } else if (ch == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
