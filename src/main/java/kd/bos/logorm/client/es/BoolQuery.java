/*
 * Builds the Elasticsearch bool query, with an optional sort, for a set of QFilter conditions and
 * writes it as JSON through Jackson. create() makes a root node whose must list holds one
 * translated clause per filter. doTrans() turns a filter without nests into a leaf clause and one
 * with nests into nested bool nodes. serialize() then writes the tree recursively, and only the
 * root adds the query wrapper and the sort.
 */
package kd.bos.logorm.client.es;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kd.bos.logorm.utils.PresetPropertyUtils;
import kd.bos.orm.query.QFilter;

class BoolQuery implements ElasticSearchObjectSerializable
{
    private final List<ElasticSearchObjectSerializable> must = new ArrayList<>();
    private final List<ElasticSearchObjectSerializable> should = new ArrayList<>();

    /**
     * rootNode controls the outer "query" wrapper and the sort; nested nodes are built with both
     * flags false.
     */
    private final boolean rootNode;
    private final boolean sortByTimestamp;

    private BoolQuery(boolean rootNode, boolean sortByTimestamp)
    {
        this.rootNode = rootNode;
        this.sortByTimestamp = sortByTimestamp;
    }

    public static BoolQuery create(QFilter[] qFilters, Calendar calendar, boolean sortByTimestamp)
    {
        QFilter[] copies = new QFilter[qFilters.length];
        for (int i = 0; i < qFilters.length; i++) {
            copies[i] = qFilters[i].copy();
        }
        QFilter qFilter = copies[0];
        for (int i = 1; i < copies.length; i++) {
            qFilter = qFilter.and(copies[i]);
        }
        return trans0(qFilters, calendar, sortByTimestamp);
    }

    private static BoolQuery trans0(QFilter[] qFilters, Calendar calendar, boolean sortByTimestamp)
    {

        BoolQuery boolQueryBuilder = new BoolQuery(true, sortByTimestamp);
        for (QFilter qFilter : qFilters) {
            boolQueryBuilder.addMust(doTrans(qFilter, calendar));
        }
        return boolQueryBuilder;
    }

    private static ElasticSearchObjectSerializable doTrans(QFilter qFilter, Calendar calendar)
    {
        List<QFilter.QFilterNest> nests = qFilter.getNests(false);
        if (nests.isEmpty()) {
            return ElasticSearchObjectSerializable.create(qFilter, calendar);
        }
        // The filter itself joins with the operator of its first nest, so in "A and B" A goes into
        // must beside B.
        BoolQuery boolQueryBuilder = new BoolQuery(false, false);
        //首先把self加入
        boolean and = nests.get(0).isAnd();
        boolQueryBuilder.add(and, ElasticSearchObjectSerializable.create(qFilter, calendar));
        //再遍历nest，注意and or嵌套逻辑
        // Nests read left to right: when the operator changes, the bool built so far becomes one
        // clause of a new bool, so "A or B and C" means "(A or B) and C".
        for (QFilter.QFilterNest nest : nests) {
            // Trace for A with nests (or B, and C): A and B go into should of the first bool. C's
            // operator differs, so that bool becomes the single must clause of a new one, and C is
            // added as its second must clause.
            if (nest.isAnd() != and) {
                and = nest.isAnd();
                BoolQuery outer = new BoolQuery(false, false);
                outer.add(and, boolQueryBuilder);
                boolQueryBuilder = outer;
            }
            // A nest's filter is translated recursively, so its own nests form a sub-tree.
            boolQueryBuilder.add(and, doTrans(nest.getFilter(), calendar));
        }
        return boolQueryBuilder;
    }

    private void add(boolean and, ElasticSearchObjectSerializable object)
    {
        if (and) {
            addMust(object);
        } else {
            addOr(object);
        }
    }

    public void addMust(ElasticSearchObjectSerializable object)
    {
        must.add(object);
    }

    public void addOr(ElasticSearchObjectSerializable object)
    {
        should.add(object);
    }

    @Override public void serialize(JsonGenerator jgen, SerializerProvider provider)
        throws IOException
    {
        jgen.writeStartObject();
        // Root output has the form {"query":{"bool":{...}},"sort":[{column:{"order":"desc"}}]},
        // with the sort column from PresetPropertyUtils and newest first.
        if (rootNode) {
            jgen.writeObjectFieldStart("query");
        }
        jgen.writeObjectFieldStart("bool");
        // A single clause is written as an object, and two or more as an array. An empty list is
        // left out, so a node with no clauses writes "bool":{}.
        if (!must.isEmpty()) {
            if (must.size() == 1) {
                jgen.writeObjectField("must", must.get(0));
            } else {

                jgen.writeArrayFieldStart("must");
                for (ElasticSearchObjectSerializable object : must) {
                    jgen.writeObject(object);
                }
                jgen.writeEndArray();
            }
        }
        if (!should.isEmpty()) {
            if (should.size() == 1) {
                jgen.writeObjectField("should", should.get(0));
            } else {

                jgen.writeArrayFieldStart("should");
                for (ElasticSearchObjectSerializable object : should) {
                    jgen.writeObject(object);
                }
                jgen.writeEndArray();
            }
        }
        jgen.writeEndObject();
        if (rootNode) {
            jgen.writeEndObject();
        }

        // sorted
        if (rootNode && sortByTimestamp) {
            jgen.writeArrayFieldStart("sort");
            jgen.writeStartObject();
            jgen.writeObjectFieldStart(PresetPropertyUtils.getSortColumnName());
            jgen.writeObjectField("order", "desc");
            jgen.writeEndObject();
            jgen.writeEndObject();
            jgen.writeEndArray();
        }

        jgen.writeEndObject();
    }
}
