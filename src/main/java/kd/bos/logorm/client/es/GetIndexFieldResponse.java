/*
 * Collects the fields of one index mapping as name and type pairs, in the order add is called.
 * getFields returns the list itself, so callers see later additions and can change it.
 */
package kd.bos.logorm.client.es;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logorm.client.CompletionResponse;

/**
 * The fields of one index mapping, in the order the server listed them.
 */
public class GetIndexFieldResponse implements CompletionResponse {
    private final String index;
    private final List<Field> fields = new ArrayList<>();

    public GetIndexFieldResponse(String index) {
        this.index = index;
    }

    /**
     * The arguments come type first, then name, the reverse of the Field constructor; add swaps
     * them.
     */
    public void add(String type, String name) {
        fields.add(new Field(name, type));
    }

    public String getIndex() {
        return index;
    }

    public List<Field> getFields() {
        return fields;
    }

    public static class Field {
        private final String name;
        private final String type;

        public Field(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }
    }
}
