/*
 * Startup singleton that drives MyBean through a fixed sequence: two reads, a cache eviction, then
 * two more reads. It prints a marker before each step so the interceptor's statistics can be
 * compared between steps.
 */
package test;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.interceptor.Interceptors;

@Singleton
@Startup
@Interceptors({PersistenceMetricsInterceptor.class})
public class MySingletonBean {

    @EJB
    MyBean myBean;

    // Runs once, after myBean is injected. Each call goes through the container proxy, so each
    // gets its own transaction and its own interceptor printout.
    @PostConstruct
    public void reproduce() {

        System.out.println("****** Executing Query ********* expected behaviour: First call put all in cache");
        myBean.read();
        System.out.println("****** Executing Query ********* expected behaviour: Second call read all from cache");
        myBean.read();

        System.out.println("****** Evicting Cache");
        myBean.evictCache();

        System.out.println("****** Executing Query ********* unexpected behaviour: First call after eviction, why 20 selects? re-attach?????");
        myBean.read();
        System.out.println("****** Executing Query ********* unexpected behaviour: Second call after eviction, why 20 selects?  re-attach?????");
        myBean.read();
    }
}
