/*
 * Guards Spring MVC handler methods annotated with UrlAuth by checking a token cookie and a role
 * before the handler runs. On each context refresh, initUrlAuthMap scans the request mappings and
 * stores one UrlAuthInfo per pattern, or per method and pattern. preHandle looks the matched
 * pattern up in that map and answers 401 or 403 through sendError. On success it puts the login id
 * into LoginContext, and afterCompletion clears it again.
 */
package cn.calrania.rsq.component.security;

import cn.calrania.rest.ApiResult;
import cn.calrania.rsq.RsqProperties;
import cn.calrania.rsq.component.security.auth.UrlAuth;
import cn.calrania.rsq.component.security.auth.UrlAuthInfo;
import cn.calrania.rsq.component.security.auth.UrlAuthRole;
import cn.calrania.rsq.domain.pg.UserAccount;
import cn.calrania.rsq.service.TokenAuthService;
import cn.calrania.rsq.util.LoginContext;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.util.StopWatch;
import org.springframework.util.StringUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.util.WebUtils;

public class UrlAuthInterceptor implements ApplicationContextAware, ApplicationListener<ContextRefreshedEvent>,HandlerInterceptor{
    private static final Logger LOGGER = LoggerFactory.getLogger(UrlAuthInterceptor.class);
    /**
     * Set by Spring through setApplicationContext before any refresh event, and read in
     * onApplicationEvent to fetch the request mapping handler mapping.
     */
    protected ApplicationContext applicationContext;
    /**
     * Keyed by mapping pattern, or by method and pattern for mappings that declare methods. It is
     * filled when the context refreshes, so until then every request passes.
     */
    protected Map<String, UrlAuthInfo> urlAuthMap = new HashMap<>();
    /**
     * When auth is disabled, preHandle lets every request through and never sets a login id.
     */
    RsqProperties rsqProperties;
    @Autowired TokenAuthService tokenAuthService;

    public UrlAuthInterceptor(RsqProperties rsqProperties) {
        this.rsqProperties = rsqProperties;
    }

    /**
     * Example: a GET to a method annotated with UrlAuth and mapped with GET and POST on /a/{id}
     * finds the key "GET /a/{id}". Its rule's methods contain GET, so the token and role checks
     * run.
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if(!rsqProperties.getAuth().isEnabled()){
            return true;
        }
        // The attribute holds the matched mapping pattern such as /a/{id}, not the raw path. When
        // it is absent, the pattern is empty.
        String pattern = Objects.toString(request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE), "");
        String method = request.getMethod();
        // Spring serves HEAD with the GET mapping when no mapping declares HEAD itself.
        if ("HEAD".equals(method) && !urlAuthMap.containsKey(method + " " + pattern)) {
            method = "GET";
        }
        // Mappings that declare methods are keyed by method and pattern (see initUrlAuthMap).
        if (urlAuthMap.containsKey(method + " " + pattern)) {
            pattern = method + " " + pattern;
        }
        // Patterns whose handler methods carry no UrlAuth have no entry and need no login.
        if (!urlAuthMap.containsKey(pattern)) {
            return true;
        }
        UrlAuthInfo urlAuthRule = urlAuthMap.get(pattern);
        // A mapping that declares no HTTP methods stores an empty set and guards every method.
        if (!urlAuthRule.getMethods().isEmpty() && !urlAuthRule.getMethods().contains(method)) {
            return true;
        }
        Cookie cookie = WebUtils.getCookie(request, "rqlToken");
        // After sendError, returning false stops the chain, so the handler never runs.
        if(cookie==null){
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }
        ApiResult result = tokenAuthService.validateToken(cookie.getValue());
        if(!result.isSuccess()){
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }
        // The cast relies on a successful validation carrying the UserAccount as its data.
        UserAccount userAccount = (UserAccount) result.getData();
        if(StringUtils.isEmpty(userAccount.getRoles())){
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return false;
        }
        UrlAuthRole authRole = urlAuthRule.getRole();
        // Each rule holds one role, and its enum name must be found in the account's roles.
        if(!userAccount.getRoles().contains(authRole.name())){
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return false;
        }
        // The login id is set only after every check passes.
        LoginContext.setLoginId(userAccount.getLoginId());
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {

    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        // Spring calls this only for requests whose preHandle returned true, including requests
        // where the handler threw. So every login id set above is cleared here.
        LoginContext.clearLoginId();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Refresh can fire more than once. Each run overwrites entries with the same key and
        // does not remove old ones.
        RequestMappingHandlerMapping requestMappingHandlerMapping = applicationContext.getBean(RequestMappingHandlerMapping.class);
        initUrlAuthMap(requestMappingHandlerMapping.getHandlerMethods());
    }


    /**
     * Example: a UrlAuth method mapped to /a and /b with no HTTP methods adds the keys "/a" and
     * "/b". Both point to one rule with an empty method set, which preHandle then applies to every
     * method.
     */
    protected void initUrlAuthMap(Map<RequestMappingInfo, HandlerMethod> map) {
        // The scan is timed and the timing table is logged at info level.
        StopWatch stopWatch = new StopWatch("initUrlAuthMap");
        stopWatch.start();
        for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : map.entrySet()) {
            RequestMappingInfo requestMappingInfo = entry.getKey();
            Method method = entry.getValue().getMethod();
            if(!method.isAnnotationPresent(UrlAuth.class)){
                continue;
            }
            UrlAuth urlAuth = method.getAnnotation(UrlAuth.class);
            UrlAuthRole authRole = urlAuth.role();
            Set<String> patterns = requestMappingInfo.getPatternsCondition().getPatterns();
            // The RequestMethod enum names, such as "GET", match the strings from
            // request.getMethod() that preHandle puts in its lookup keys.
            Set<String> methods = requestMappingInfo.getMethodsCondition().getMethods().stream().map(requestMethod -> requestMethod.name()).collect(Collectors.toSet());
            UrlAuthInfo urlAuthRule = UrlAuthInfo.builder()
                    .role(authRole)
                    .methods(methods)
                    .build();
            // All patterns of one mapping share one rule object. Mappings that share a pattern with
            // other methods and roles get one entry per method.
            patterns.stream().forEach(pattern -> {
                if (methods.isEmpty()) {
                    urlAuthMap.put(pattern, urlAuthRule);
                } else {
                    methods.forEach(m -> urlAuthMap.put(m + " " + pattern, urlAuthRule));
                }
            });


        }
        stopWatch.stop();
        LOGGER.info(stopWatch.prettyPrint());
    }



}
