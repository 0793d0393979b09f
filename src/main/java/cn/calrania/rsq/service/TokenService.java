/*
 * Stores, looks up and cancels login tokens, with the rsqTokenCache cache keyed by the access
 * token. Saving writes the cache, so an immediate find is served without a DAO call. Deleting
 * evicts the entry, so the next find goes back to the DAO.
 */
package cn.calrania.rsq.service;

import cn.calrania.rsq.dao.pg.LoginTokenDao;
import cn.calrania.rsq.domain.pg.LoginToken;

import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Component;

@Component
public class TokenService {

    @Autowired
    LoginTokenDao loginTokenDao;

    /**
     * The DAO cancels the token and the eviction makes the next lookup reload it.
     */
    @CacheEvict(value = "rsqTokenCache", key = "#accessToken")
    public void delete(String accessToken) {
        loginTokenDao.cancelToken(accessToken);
    }

    /**
     * The cache entry holds the saved entity that the DAO returns.
     */
    @CachePut(value = "rsqTokenCache", key = "#accessToken")
    public LoginToken saveToken(String loginId, String accessToken) {
        // Tokens expire one week after they are created.
        LoginToken loginToken = LoginToken.builder().loginId(loginId).accessToken(accessToken)
                .expireTime(LocalDateTime.now().plusWeeks(1))
                .build();
        return loginTokenDao.save(loginToken);
    }

    /**
     * Unknown tokens are not cached. When several rows share the token, the most recently created
     * one is used.
     */
    @Cacheable(value = "rsqTokenCache", key = "#accessToken", unless = "#result == null")
    public LoginToken find(String accessToken) {
        return loginTokenDao.findFirstByAccessTokenOrderByCreatedDateDesc(accessToken);
    }
}
