/*
 * Wires Spring MVC for the add-on: it scans the components, registers the auth interceptor, adds a
 * Pageable resolver with a custom sort resolver, and publishes a Jackson module for PageImpl.
 */
package cn.calrania.rsq.config;

import cn.calrania.rsq.component.json.PageImplSerializer;
import cn.calrania.rsq.component.security.RsqAuthInterceptor;

import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.web.NullHandlingSortArgumentResolver;
import org.springframework.data.web.PageableHandlerMethodArgumentResolver;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Scans the add-on's components, guards @UrlAuth handlers, reads sort=col.NULLS_LAST,desc into
 * Pageable and writes pages flat.
 */
@Configuration
@ComponentScan("cn.calrania.rsq")
public class MvcConfig implements WebMvcConfigurer {

    @Autowired
    RsqAuthInterceptor rsqAuthInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // No path patterns are given, so the interceptor sees every request. It only acts on
        // @UrlAuth handlers.
        registry.addInterceptor(rsqAuthInterceptor);
    }

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        // Index 0 puts this resolver ahead of the default resolvers, so Pageable parameters are
        // resolved through the custom sort resolver.
        resolvers.add(0, new PageableHandlerMethodArgumentResolver(new NullHandlingSortArgumentResolver()));
    }

    @Bean
    public SimpleModule pageImplModule() {
        // Spring Boot's Jackson auto-configuration adds Module beans to the application
        // ObjectMapper, so responses use this serializer for PageImpl.
        return new SimpleModule().addSerializer(PageImpl.class, new PageImplSerializer());
    }
}
