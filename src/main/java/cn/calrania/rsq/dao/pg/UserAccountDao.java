/*
 * Repository for UserAccount rows, adding a lookup by loginId that yields one account, or null
 * when none exists.
 */
package cn.calrania.rsq.dao.pg;

import cn.calrania.rsq.domain.pg.UserAccount;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface UserAccountDao extends JpaRepository<UserAccount, Long>, JpaSpecificationExecutor<UserAccount> {

    UserAccount findByLoginId(String loginId);
}
