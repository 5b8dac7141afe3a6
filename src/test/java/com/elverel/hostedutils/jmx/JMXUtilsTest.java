package com.elverel.hostedutils.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.junit.jupiter.api.Test;

public class JMXUtilsTest
{
    @Test
    public void transformsOpenDataToListsAndMaps() throws Exception
    {
        CompositeType rowType = new CompositeType("pool", "memory pool", new String[] { "name", "used" },
                new String[] { "name", "used" }, new OpenType<?>[] { SimpleType.STRING, SimpleType.LONG });
        CompositeData eden = new CompositeDataSupport(rowType, new String[] { "name", "used" },
                new Object[] { "eden", 10L });
        TabularDataSupport pools = new TabularDataSupport(
                new TabularType("pools", "memory pools", rowType, new String[] { "name" }));
        pools.put(eden);
        pools.put(new CompositeDataSupport(rowType, new String[] { "name", "used" }, new Object[] { "old", 20L }));

        assertEquals(Map.of("name", "eden", "used", 10L), JMXUtils.transformMetricData(eden));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rows = (List<Map<String, Object>>) JMXUtils.transformMetricData(pools);
        assertEquals(2, rows.size());
        assertEquals(30L, rows.stream().mapToLong(row -> (Long) row.get("used")).sum());
        assertEquals(42, JMXUtils.transformMetricData(42));
    }
}
