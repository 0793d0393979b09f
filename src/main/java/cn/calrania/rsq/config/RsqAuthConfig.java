/*
 * Binds the rsq.* properties and builds the auth interceptor and the default auth infos from them.
 */
package cn.calrania.rsq.config;

import cn.calrania.rsq.RsqProperties;
import cn.calrania.rsq.component.security.RsqAuthInterceptor;
import cn.calrania.rsq.model.QueryAuthInfo;

import java.util.List;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(RsqProperties.class)
public class RsqAuthConfig {

    /**
     * The interceptor is built here with the properties, and MvcConfig receives it by injection.
     */
    @Bean
    public RsqAuthInterceptor rsqAuthInterceptor(RsqProperties rsqProperties) {
        return new RsqAuthInterceptor(rsqProperties);
    }

    /**
     * rsq.auth.default-auth-infos: what deployed definitions without auth infos get.
     */
    @Bean
    public List<QueryAuthInfo> defaultAuthInfos(RsqProperties rsqProperties) {
        // The bean is the list object held by the properties, not a copy.
        return rsqProperties.getAuth().getDefaultAuthInfos();
    }
}
