/*
 * Exposes a debug endpoint, annotated for the ADMIN role, that computes a signature for a query id
 * and app key with AppIdKeyPolicy at the current time.
 */
package cn.calrania.rsq.controller;

import cn.calrania.rest.ApiResult;
import cn.calrania.rsq.component.security.auth.UrlAuth;
import cn.calrania.rsq.component.security.auth.UrlAuthRole;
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
    @UrlAuth(role = UrlAuthRole.ADMIN)
    public ApiResult generateSign(@RequestParam String queryId,
                                  @RequestParam String appKey) {
        long timestamp = System.currentTimeMillis();
        String lowerCaseMd5Hex = AppIdKeyPolicy.generateSign(appKey, queryId, timestamp);
        // The timestamp is returned with the signature because it was one of the signature's
        // inputs, and the signature cannot be reproduced without it.
        return ApiResult.success(Pair.of(timestamp, lowerCaseMd5Hex));
    }

}
