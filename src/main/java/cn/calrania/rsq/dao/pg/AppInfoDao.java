/*
 * Repository for AppInfo rows, adding a lookup by appId that yields one entity, or null when none
 * matches.
 */
package cn.calrania.rsq.dao.pg;

import cn.calrania.rsq.domain.pg.AppInfo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface AppInfoDao extends JpaRepository<AppInfo, Long>, JpaSpecificationExecutor<AppInfo> {

    AppInfo findByAppId(String appId);
}
