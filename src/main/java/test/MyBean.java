/*
 * Stateless bean that runs the named query Dummy.select and empties the persistence unit's shared
 * entity cache. Each call runs in its own new transaction and passes through the metrics
 * interceptor.
 */
package test;

import java.util.List;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.persistence.Cache;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

@Stateless
@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
@Interceptors({PersistenceMetricsInterceptor.class})
public class MyBean {

    @PersistenceContext(unitName = "testPU")
    EntityManager em;

    public void read() {
        final TypedQuery<Dummy> namedQuery = em.createNamedQuery("Dummy.select", Dummy.class);
        final List<Dummy> results = namedQuery.getResultList();
        // Only the row count is printed.
        System.out.println(String.format("found %s records", results.size()));
    }

    public void evictCache() {
        final Cache cache = em.getEntityManagerFactory().getCache();
        // evictAll drops every cached entity of the unit, so later reads must load from the
        // database.
        cache.evictAll();
        System.out.println("Cache evicted.");
    }
}
