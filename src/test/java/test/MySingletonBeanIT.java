/*
 * Checks the server's printed output from the startup run against the expected order of reads,
 * cache eviction and interceptor statistics. The log is parsed once into a shared list before any
 * test runs. Each test then filters or indexes into that list, so every assertion depends on the
 * exact order and wording of the printed lines.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/** Reads what the startup run printed to WildFly's server.log: the build deploys the jar before this runs. */
public class MySingletonBeanIT {

    /**
     * Holds, in log order, the message part of each stdout line; filled once by readServerLog and
     * only read afterwards.
     */
    private static final List<String> printed = new ArrayList<>();

    @BeforeClass
    public static void readServerLog() throws IOException {
        for (final String line : Files.readAllLines(Paths.get(System.getProperty("server.log")))) {
            // Only console-output lines are kept, and the message is the text after the first ") "
            // that follows the marker.
            final int stdout = line.indexOf("[stdout] (");
            if (stdout >= 0) {
                printed.add(line.substring(line.indexOf(") ", stdout) + 2));
            }
        }
    }

    private static List<String> startingWith(final String prefix) {
        return printed.stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void startupRunsReadReadEvictReadRead() {
        final List<String> steps = startingWith("****** ");
        // Four query steps plus the eviction in third place, so removing index 2 leaves only query
        // steps for the next check.
        assertEquals(5, steps.size());
        assertEquals("****** Evicting Cache", steps.remove(2));
        assertTrue(steps.stream().allMatch(step -> step.startsWith("****** Executing Query")));
    }

    @Test
    public void readFindsAllRecordsAndSecondReadRunsNoSql() {
        assertEquals(4, Collections.frequency(printed, "found 20 records"));
        // The span from the second query step up to the eviction must hold no Hibernate SQL line,
        // showing that the second read was served from cache.
        final int secondRead = printed.indexOf(startingWith("****** Executing Query").get(1));
        final int eviction = printed.indexOf("****** Evicting Cache");
        assertTrue(printed.subList(secondRead, eviction).stream().noneMatch(line -> line.startsWith("Hibernate:")));
    }

    @Test
    public void evictCacheMakesTheNextReadPutTheEntitiesAgain() {
        assertTrue(printed.contains("Cache evicted."));
        final List<String> secondLevel = startingWith("SECOND LEVEL CACHE");
        // Statistics print after each call, so index 2 follows evictCache and index 3 follows the
        // next read, whose 20 puts raise the total from 20 to 40.
        assertTrue(secondLevel.get(2), secondLevel.get(2).endsWith("[PutCount=20]"));
        assertTrue(secondLevel.get(3), secondLevel.get(3).endsWith("[PutCount=40]"));
    }

    @Test
    public void interceptorPrintsMethodTimeAndCacheStatisticsAfterEachCall() {
        // Keeps the method name between the first pair of brackets on each interceptor line.
        final List<String> methods = startingWith("*** PersistenceMetricsInterceptor method [").stream()
                .map(line -> line.substring(line.indexOf('[') + 1, line.indexOf(']')))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("read", "read", "evictCache", "read", "read"), methods);
        final int evicted = printed.indexOf("Cache evicted.");
        // The offsets from "Cache evicted." assume that evictCache's timing line and its four
        // statistics lines follow it directly, with nothing printed in between.
        assertTrue(printed.get(evicted + 1).matches("\\*\\*\\* .* method \\[evictCache\\], processing time = \\[\\d+\\] ms"));
        assertEquals("SECOND LEVEL CACHE has [HitRatio=1.0] with [PutCount=20]", printed.get(evicted + 2));
        assertEquals("QUERY CACHE has [HitRatio=0.5] with [PutCount=1]", printed.get(evicted + 3));
        assertEquals("Entity load count: 20", printed.get(evicted + 4));
        assertTrue(printed.get(evicted + 5).startsWith("------------> cache "));
    }
}
