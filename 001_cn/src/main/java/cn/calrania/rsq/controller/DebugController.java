package cn.calrania.rsq.controller;

import cn.calrania.rest.ApiResult;
import cn.calrania.rsq.component.security.annotation.AuthRole;
import cn.calrania.rsq.component.security.annotation.RequiresRole;
import cn.calrania.rsq.component.security.policy.AppIdKeyPolicy;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rsq-debug")
public class DebugController {

    @GetMapping("/sign")
    @RequiresRole(role = AuthRole.ADMIN)
    public ApiResult generateSign(@RequestParam String queryId,@RequestParam String appKey){
        long timeMill = System.currentTimeMillis();
        String sign = AppIdKeyPolicy.generateSign(appKey, queryId, timeMill);
        return ApiResult.success(Pair.of(timeMill,sign));
    }


}
