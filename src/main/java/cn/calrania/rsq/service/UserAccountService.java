/*
 * Reads, saves and soft-deletes user accounts through the DAO, keeping a Spring cache named
 * rsqUserCache keyed by login ID in step with each operation.
 */
package cn.calrania.rsq.service;

import cn.calrania.rsq.dao.pg.UserAccountDao;
import cn.calrania.rsq.domain.pg.UserAccount;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
public class UserAccountService {

    @Autowired
    UserAccountDao userAccountDao;

    /**
     * A null result is not cached, so a missing login ID is looked up in the database on each
     * call.
     */
    @Cacheable(value = "rsqUserCache", key = "#loginId", unless = "#result == null")
    public UserAccount findByLoginId(String loginId) {
        return userAccountDao.findByLoginId(loginId);
    }

    /**
     * The key comes from the argument's login ID, and the saved entity returned by the DAO is what
     * gets cached.
     */
    @CachePut(value = "rsqUserCache", key = "#userAccount.loginId")
    public UserAccount save(UserAccount userAccount) {
        return userAccountDao.save(userAccount);
    }

    /**
     * The cache entry is evicted after the method returns, even when no account exists for the
     * login ID.
     */
    @CacheEvict(value = "rsqUserCache", key = "#loginId")
    public void delete(String loginId) {
        // Deletion only sets the deleted flag and saves the row; it never removes the account from
        // the database.
        UserAccount userAccount = userAccountDao.findByLoginId(loginId);
        if (userAccount != null) {
            userAccount.setDeleted(true);
            userAccountDao.save(userAccount);
        }
    }
}
