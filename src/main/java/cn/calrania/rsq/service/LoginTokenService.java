/*
 * Stores, looks up and cancels login tokens through the DAO, keeping a Spring cache named
 * rsqTokenCache keyed by the access token string in step with each operation.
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
public class LoginTokenService {

    @Autowired
    LoginTokenDao loginTokenDao;


    /**
     * With default settings the entry is evicted only after the DAO call returns, so a failing
     * cancel leaves the cached token in place.
     */
    @CacheEvict(value = "rsqTokenCache", key = "#accessToken")
    public void delete(String accessToken) {
        loginTokenDao.cancelToken(accessToken);
    }

    @CachePut(value = "rsqTokenCache", key = "#accessToken")
    public LoginToken saveToken(String loginId, String accessToken) {
        // Expiry is one week from now, so a token saved at 10:00 on a Monday expires at 10:00 the
        // following Monday.
        LoginToken token = LoginToken.builder()
                .loginId(loginId)
                .accessToken(accessToken)
                .expireTime(LocalDateTime.now().plusWeeks(1)).build();
        // The saved entity returned here is what the cache stores for this access token.
        return loginTokenDao.save(token);
    }

    /**
     * A null result is not cached, so an unknown token hits the database on each lookup.
     */
    @Cacheable(value = "rsqTokenCache", key = "#accessToken", unless = "#result == null")
    public LoginToken find(String accessToken) {
        // When several rows share the access token, the most recently created one wins.
        return loginTokenDao.findFirstByAccessTokenOrderByCreatedDateDesc(accessToken);
    }
}
