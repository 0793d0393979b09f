/*
 * Finds, saves and soft-deletes user accounts by login id, with the rsqUserCache cache keyed by
 * login id. A save replaces the cached account and a delete evicts it, so lookups return the
 * stored state.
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
public class UserService  {

    @Autowired
    UserAccountDao userAccountDao;

    @Cacheable(value = "rsqUserCache", key = "#loginId", unless = "#result == null")
    public UserAccount findByLoginId(String loginId){
        return userAccountDao.findByLoginId(loginId);
    }

    @CachePut(value = "rsqUserCache", key = "#userAccount.loginId")
    public UserAccount save(UserAccount userAccount) {
        return userAccountDao.save(userAccount);
    }

    /**
     * Deletion only sets the deleted flag and saves the account. The eviction makes the next
     * lookup read the flagged record from the DAO.
     */
    @CacheEvict(value = "rsqUserCache", key = "#loginId")
    public void delete(String loginId) {
        UserAccount userAccount = userAccountDao.findByLoginId(loginId);
        if (null != userAccount){
            userAccount.setDeleted(true);
            userAccountDao.save(userAccount);
        }
    }
}
