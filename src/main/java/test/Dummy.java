/*
 * Cacheable entity holding only an id, with a named select-all query whose results are also marked
 * for the query cache.
 */
package test;

import javax.persistence.Cacheable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.QueryHint;

@Entity
@Cacheable
@NamedQuery(name = "Dummy.select", query = "select d from Dummy d",
        hints = @QueryHint(name = "org.hibernate.cacheable", value = "true"))
public class Dummy {

    @Id
    private Long id;
}
