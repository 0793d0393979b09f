/*
 * Gives access to stored query definitions, with the rsqSqlDefCache cache keyed by query id.
 * Lookups fill the cache, saves overwrite the entry and deletes remove it, so later reads by id
 * see the latest write. findAll goes straight to the DAO and neither reads nor fills the cache.
 */
package cn.calrania.rsq.service;

import cn.calrania.rsq.dao.pg.QueryDefinitionDao;
import cn.calrania.rsq.domain.pg.QueryDefinition;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class QueryDefinitionService  {

    @Autowired
    QueryDefinitionDao queryDefinitionDao;


    public Page<QueryDefinition> findAll(Specification<QueryDefinition> spec, Pageable pageable) {
        return queryDefinitionDao.findAll(spec, pageable);
    }


    /**
     * The entry is evicted even when no definition exists for the id.
     */
    @CacheEvict(value = "rsqSqlDefCache", key = "#queryId")
    public void delete(String queryId) {
        QueryDefinition queryDefinition = queryDefinitionDao.findByQueryId(queryId);
        if (null != queryDefinition){
            queryDefinitionDao.delete(queryDefinition);
        }
    }


    /**
     * The key comes from the argument's queryId, so the entry written is the object returned by
     * the save.
     */
    @CachePut(value = "rsqSqlDefCache", key = "#toUpdate.queryId")
    public QueryDefinition save(QueryDefinition toUpdate) {
        return queryDefinitionDao.save(toUpdate);
    }

    /**
     * A missing definition is not cached, so a definition created later is still found.
     */
    @Cacheable(value = "rsqSqlDefCache", key = "#queryId", unless = "#result == null")
    public QueryDefinition findByQueryId(String queryId) {
        return queryDefinitionDao.findByQueryId(queryId);
    }
}
