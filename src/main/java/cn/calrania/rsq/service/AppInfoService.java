/*
 * Reads and stores application info records by app id, passing each call straight to the AppInfo
 * DAO.
 */
package cn.calrania.rsq.service;

import cn.calrania.rsq.dao.pg.AppInfoDao;
import cn.calrania.rsq.domain.pg.AppInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppInfoService {

    @Autowired
    AppInfoDao appInfoDao;

    public AppInfo findByAppId(String appId){
        return appInfoDao.findByAppId(appId);
    }

    public AppInfo save(AppInfo appInfo){
        return  appInfoDao.save(appInfo);
    }
}
