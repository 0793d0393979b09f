/*
 * Repository for LoginToken rows: one method reads the newest token for an access token string,
 * and the other deletes rows carrying it.
 */
package cn.calrania.rsq.dao.pg;

import cn.calrania.rsq.domain.pg.LoginToken;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface LoginTokenDao extends JpaRepository<LoginToken, Long>, JpaSpecificationExecutor<LoginToken> {

    LoginToken findFirstByAccessTokenOrderByCreatedDateDesc(String accessToken);

    @Modifying
    @Transactional(transactionManager = "pgTransactionManager")
    @Query("delete from LoginToken t where t.accessToken= ?1")
    int cancelToken(String accessToken);
}
