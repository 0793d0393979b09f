/*
 * Repository for QueryDefinition rows, with a single-result lookup by queryId, which the table's
 * unique constraint holds to at most one match.
 */
package cn.calrania.rsq.dao.pg;

import cn.calrania.rsq.domain.pg.QueryDefinition;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface QueryDefinitionDao extends JpaRepository<QueryDefinition, Long>, JpaSpecificationExecutor<QueryDefinition> {

    QueryDefinition findByQueryId(String queryId);

}
