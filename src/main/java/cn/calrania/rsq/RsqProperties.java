package cn.calrania.rsq;

import cn.calrania.rsq.model.QueryAuthInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties("rsq")
public class RsqProperties {

    private Auth auth = new Auth();

    @Data
    public static class Auth {

        /**
         * With false, RsqAuthInterceptor lets every request through.
         */
        private boolean enabled = true;

        /**
         * Given to definitions deployed without auth infos.
         */
        private List<QueryAuthInfo> defaultAuthInfos = new ArrayList<>();
    }
}
