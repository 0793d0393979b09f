/*
 * Meta-annotation that, placed on a Spring configuration class, imports all eight configuration
 * classes listed below at once, so the application needs only this one annotation instead of
 * importing each class itself.
 */
package cn.calrania.rsq;

import cn.calrania.rsq.config.CalciteConfig;
import cn.calrania.rsq.config.DbUtilsConfig;
import cn.calrania.rsq.config.JpaAuditConfig;
import cn.calrania.rsq.config.LoginConfig;
import cn.calrania.rsq.config.MvcConfig;
import cn.calrania.rsq.config.PgDataConfig;
import cn.calrania.rsq.config.RsqAuthConfig;
import cn.calrania.rsq.config.RsqDataConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({
        CalciteConfig.class,
        DbUtilsConfig.class,
        JpaAuditConfig.class,
        LoginConfig.class,
        MvcConfig.class,
        PgDataConfig.class,
        RsqDataConfig.class,
        RsqAuthConfig.class

})
public @interface EnableRestSqlQuery {

}
