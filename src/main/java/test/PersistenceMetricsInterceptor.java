/*
 * Around-invoke interceptor that times each intercepted business call, then prints Hibernate cache
 * statistics and the cache object for unit testPU. Timing sits in a finally block, so the output
 * appears whether the call returns or throws, and the result or exception passes through
 * unchanged. Statistics come from the SessionFactory behind the injected session, and the cache
 * comes from the injected factory. Both span the whole factory, so the numbers accumulate across
 * calls.
 */
package test;

import java.util.concurrent.TimeUnit;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.persistence.Cache;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceUnit;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.stat.Statistics;

public class PersistenceMetricsInterceptor {

    @PersistenceContext(unitName = "testPU")
    private Session session;

    @PersistenceUnit(unitName = "testPU")
    private EntityManagerFactory emf;

    /**
     * Static, so one flag is shared by all instances. When false, calls still proceed without
     * logging.
     */
    private static boolean active = true;

    @AroundInvoke
    public Object intercept(InvocationContext ctx) throws Exception {
        long startTime = System.nanoTime();
        try {
            return ctx.proceed();
        } finally {
            if (active) {
                long estimatedDuration = System.nanoTime() - startTime;
                // Conversion truncates, so 1,900,000 ns reports 1 ms.
                final long durationInMs = TimeUnit.MILLISECONDS.convert(estimatedDuration, TimeUnit.NANOSECONDS);
                String durationMessage = String.format("*** PersistenceMetricsInterceptor method [%s], processing time = [%s] ms", ctx.getMethod().getName(), durationInMs);
                System.out.println(durationMessage);
                logCacheStatistics();
                logCacheContents();
            }
        }
    }

    private void logCacheStatistics() {
        final SessionFactory sessionFactory = session.getSessionFactory();
        final Statistics statistics = sessionFactory.getStatistics();

        final long secondLevelCachePutCount = statistics.getSecondLevelCachePutCount();
        final double secondLevelCacheHitCount = statistics.getSecondLevelCacheHitCount();
        final double secondLevelCacheMissCount = statistics.getSecondLevelCacheMissCount();
        // Hits over all lookups: 20 hits and 20 misses give 0.5. With no lookups, the 0.0/0.0
        // division yields NaN rather than throwing.
        final double secondLevelCacheHitRatio = secondLevelCacheHitCount / (secondLevelCacheHitCount + secondLevelCacheMissCount);
        String secondLevelCacheLogMessage = String.format("SECOND LEVEL CACHE has [HitRatio=%s] with [PutCount=%s]", secondLevelCacheHitRatio, secondLevelCachePutCount);
        System.out.println(secondLevelCacheLogMessage);

        final long queryCachePutCount = statistics.getQueryCachePutCount();
        final double queryCacheHitCount = statistics.getQueryCacheHitCount();
        final double queryCacheMissCount = statistics.getQueryCacheMissCount();
        // Same ratio, applied to cached query results rather than entities.
        final double queryCacheHitRatio = queryCacheHitCount / (queryCacheHitCount + queryCacheMissCount);
        String queryCacheLogMessage = String.format("QUERY CACHE has [HitRatio=%s] with [PutCount=%s]", queryCacheHitRatio, queryCachePutCount);
        System.out.println(queryCacheLogMessage);

        // Cumulative, so the change between two printouts is what the calls in between added.
        final long entityLoadCount = statistics.getEntityLoadCount();
        System.out.println("Entity load count: "+ entityLoadCount);
    }

    private void logCacheContents() {
        final Cache cache = emf.getCache();
        // Prints only the cache's toString, whose content depends on the provider.
        String cacheContentsLog = String.format("------------> cache %s", cache);
        System.out.println(cacheContentsLog);
    }

}
