/*
 * Splits a SELECT into tokens with one regular expression, then parses them by recursive descent,
 * each token being a pair of its regex group number and its text. The parser records the select
 * items, the FROM pattern, the ORDER BY pairs and the LIMIT. It turns the WHERE into nested bool,
 * term, terms, range, wildcard and exists clauses, with or() calling and() and and() calling
 * not(), so OR binds loosest. Any syntax error becomes a 400 Failure.
 */
package stubs.searchcluster;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the search-cluster stand-in: the SELECT its SQL endpoint reads, "SELECT items FROM
 * "pattern" [WHERE condition] [ORDER BY column [ASC|DESC], ...] [LIMIT n]", with the WHERE turned
 * into query DSL the way the cluster translates it. An item is a column or count(column), with an
 * optional "AS alias".
 */
final class SqlStatement {
    private static final JsonNodeFactory JSON = JsonNodeFactory.instance;
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*')|\"([^\"]*)\"|(-?\\d+(?:\\.\\d+)?)|([A-Za-z_][\\w.]*)|(<>|!=|<=|>=|[=<>(),*]))");

    final List<String[]> select = new ArrayList<>();
    String from;
    JsonNode where = JSON.objectNode().set("match_all", JSON.objectNode());
    final List<String[]> orderBy = new ArrayList<>();
    Integer limit;

    private final List<String[]> tokens = new ArrayList<>();
    private int pos;

    private SqlStatement(String sql) {
        Matcher matcher = TOKEN.matcher(sql);
        int at = 0;
        while (at < sql.trim().length() && matcher.find(at) && matcher.start() == at) {
            for (int group = 1; group <= 5; group++) {
                if (matcher.group(group) != null) {
                    tokens.add(new String[]{String.valueOf(group), matcher.group(group)});
                }
            }
            at = matcher.end();
        }
        if (at < sql.trim().length()) {
            throw error("token recognition error at: '" + sql.substring(at).trim() + "'");
        }
    }

    static SqlStatement parse(String sql) {
        SqlStatement statement = new SqlStatement(sql);
        statement.expectWord("SELECT");
        do {
            String column = statement.next()[1];
            if (statement.accept("(")) {
                column = column.toLowerCase(Locale.ROOT) + '(' + statement.next()[1] + ')';
                statement.expect(")");
            }
            String alias = statement.acceptWord("AS") ? statement.next()[1] : column;
            statement.select.add(new String[]{column, alias});
        } while (statement.accept(","));
        statement.expectWord("FROM");
        statement.from = statement.next()[1];
        if (statement.acceptWord("WHERE")) {
            statement.where = statement.or();
        }
        if (statement.acceptWord("ORDER")) {
            statement.expectWord("BY");
            do {
                String column = statement.next()[1];
                String order = statement.acceptWord("DESC") ? "desc" : statement.acceptWord("ASC") ? "asc" : "asc";
                statement.orderBy.add(new String[]{column, order});
            } while (statement.accept(","));
        }
        if (statement.acceptWord("LIMIT")) {
            statement.limit = Integer.valueOf(statement.next()[1]);
        }
        // Any clause not handled above is rejected here as extraneous input, so a statement with
        // GROUP BY or HAVING fails in this stub, unlike the cluster's SQL endpoint, which accepts
        // both.
        if (statement.pos < statement.tokens.size()) {
            throw statement.error("extraneous input '" + statement.tokens.get(statement.pos)[1] + "'");
        }
        return statement;
    }

    /**
     * The WHERE of a statement as query DSL; match_all without one.
     */
    static JsonNode translateWhere(String sql) {
        return parse(sql).where;
    }

    private JsonNode or() {
        List<JsonNode> parts = new ArrayList<>();
        parts.add(and());
        while (acceptWord("OR")) {
            parts.add(and());
        }
        return parts.size() == 1 ? parts.get(0) : bool("should", parts);
    }

    private JsonNode and() {
        List<JsonNode> parts = new ArrayList<>();
        parts.add(not());
        while (acceptWord("AND")) {
            parts.add(not());
        }
        return parts.size() == 1 ? parts.get(0) : bool("must", parts);
    }

    private JsonNode not() {
        if (acceptWord("NOT")) {
            return bool("must_not", List.of(not()));
        }
        if (accept("(")) {
            JsonNode inner = or();
            expect(")");
            return inner;
        }
        return predicate();
    }

    private JsonNode predicate() {
        String[] left = next();
        if (acceptWord("IS")) {
            boolean not = acceptWord("NOT");
            expectWord("NULL");
            ObjectNode exists = clause("exists", JSON.objectNode().put("field", left[1]));
            return not ? exists : bool("must_not", List.of(exists));
        }
        boolean not = acceptWord("NOT");
        JsonNode query;
        if (acceptWord("IN")) {
            expect("(");
            ArrayNode values = JSON.arrayNode();
            do {
                values.add(literal(next()));
            } while (accept(","));
            expect(")");
            query = clause("terms", JSON.objectNode().set(left[1], values));
        } else if (acceptWord("LIKE")) {
            query = clause("wildcard", JSON.objectNode().put(left[1], wildcard(literal(next()).asText())));
        } else {
            String op = next()[1];
            String[] right = next();
            if (!isColumn(left)) {
                if (!isColumn(right)) {
                    int c = QueryDsl.compare(literal(left), literal(right));
                    boolean holds = op.equals("=") ? c == 0 : op.equals("!=") || op.equals("<>") ? c != 0
                            : op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0;
                    JsonNode all = clause("match_all", JSON.objectNode());
                    return not != holds ? all : bool("must_not", List.of(all));
                }
                String[] swap = left;
                left = right;
                right = swap;
                if (!op.equals("<>") && (op.startsWith("<") || op.startsWith(">"))) {
                    op = (op.startsWith("<") ? ">" : "<") + op.substring(1);
                }
            }
            JsonNode value = literal(right);
            switch (op) {
                case "=":
                    query = clause("term", JSON.objectNode().set(left[1], value));
                    break;
                case "!=":
                case "<>":
                    query = bool("must_not", List.of(clause("term", JSON.objectNode().set(left[1], value))));
                    break;
                default:
                    String bound = op.equals("<") ? "lt" : op.equals("<=") ? "lte" : op.equals(">") ? "gt" : "gte";
                    query = clause("range", JSON.objectNode().set(left[1], JSON.objectNode().set(bound, value)));
            }
        }
        return not ? bool("must_not", List.of(query)) : query;
    }

    /**
     * LIKE's '%' and '_' become '*' and '?'; '\' keeps the next character as it is. A '*' or '?'
     * in the pattern is refused.
     */
    private String wildcard(String like) {
        StringBuilder wildcard = new StringBuilder();
        for (int i = 0; i < like.length(); i++) {
            char ch = like.charAt(i);
            if (ch == '*' || ch == '?') {
                throw new Failure(400, "ql_illegal_argument_exception",
                        "Invalid char [" + ch + "] found in pattern [" + like + "] at position " + i
                                + "; use [\\" + ch + "] or [" + ch + "] to escape");
            } else if (ch == '\\' && i + 1 < like.length()) {
                wildcard.append('\\').append(like.charAt(++i));
            } else {
                wildcard.append(ch == '%' ? '*' : ch == '_' ? '?' : ch);
            }
        }
        return wildcard.toString();
    }

    private static boolean isColumn(String[] token) {
        return token[0].equals("4") && !token[1].equalsIgnoreCase("null") && !token[1].equalsIgnoreCase("true")
                && !token[1].equalsIgnoreCase("false");
    }

    private JsonNode literal(String[] token) {
        switch (token[0]) {
            case "1":
                return JSON.textNode(token[1].substring(1, token[1].length() - 1).replace("''", "'"));
            case "3":
                return token[1].contains(".") ? JSON.numberNode(new BigDecimal(token[1])) : JSON.numberNode(Long.parseLong(token[1]));
            default:
                if (token[1].equalsIgnoreCase("null")) {
                    return JSON.nullNode();
                } else if (token[1].equalsIgnoreCase("true") || token[1].equalsIgnoreCase("false")) {
                    return JSON.booleanNode(Boolean.parseBoolean(token[1]));
                }
                throw error("mismatched input '" + token[1] + "' expecting a value");
        }
    }

    private static ObjectNode clause(String name, JsonNode body) {
        return JSON.objectNode().set(name, body);
    }

    private static ObjectNode bool(String occur, List<JsonNode> clauses) {
        ArrayNode array = JSON.arrayNode();
        clauses.forEach(array::add);
        return clause("bool", JSON.objectNode().set(occur, array));
    }

    private String[] next() {
        if (pos >= tokens.size()) {
            throw error("mismatched input '<EOF>'");
        }
        return tokens.get(pos++);
    }

    private boolean accept(String symbol) {
        if (pos < tokens.size() && tokens.get(pos)[1].equals(symbol) && !tokens.get(pos)[0].equals("1")) {
            pos++;
            return true;
        }
        return false;
    }

    private boolean acceptWord(String word) {
        if (pos < tokens.size() && tokens.get(pos)[0].equals("4") && tokens.get(pos)[1].equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String symbol) {
        if (!accept(symbol)) {
            throw error("mismatched input, expecting '" + symbol + "'");
        }
    }

    private void expectWord(String word) {
        if (!acceptWord(word)) {
            throw error("mismatched input, expecting " + word);
        }
    }

    private Failure error(String message) {
        return new Failure(400, "parsing_exception", "line 1:" + (pos + 1) + ": " + message);
    }
}
