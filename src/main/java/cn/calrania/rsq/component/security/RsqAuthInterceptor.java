/*
 * Restricts controller methods annotated with UrlAuth to callers whose rqlToken cookie validates
 * to an account holding the annotation's role. On ContextRefreshedEvent it scans every request
 * mapping into authInfoMap; preHandle resolves the matched pattern to an entry there, checks the
 * token through TokenAuthService and then the role, and stores the login id in ContextHolder,
 * which afterCompletion clears. A missing or invalid token yields 401 and a missing role 403,
 * while unannotated mappings or a disabled auth flag let the request through.
 */
package cn.calrania.rsq.component.security;

import cn.calrania.rest.ApiResult;
import cn.calrania.rsq.RsqProperties;
import cn.calrania.rsq.component.security.auth.UrlAuth;
import cn.calrania.rsq.component.security.auth.UrlAuthInfo;
import cn.calrania.rsq.component.security.auth.UrlAuthRole;
import cn.calrania.rsq.domain.pg.UserAccount;
import cn.calrania.rsq.service.TokenAuthService;
import cn.calrania.rsq.util.ContextHolder;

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
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.util.WebUtils;

public class RsqAuthInterceptor implements HandlerInterceptor, ApplicationContextAware, ApplicationListener<ContextRefreshedEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RsqAuthInterceptor.class);
    protected ApplicationContext applicationContext;
    /**
     * Keys take the form "GET /x/{id}" for mappings that declare methods, or the bare pattern
     * otherwise; the map is filled on context refresh and afterwards only read by request threads.
     */
    protected Map<String, UrlAuthInfo> authInfoMap = new HashMap<>();
    RsqProperties rsqProperties;

    @Autowired
    TokenAuthService tokenAuthService;

    public RsqAuthInterceptor(RsqProperties rsqProperties) {
        this.rsqProperties = rsqProperties;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (!rsqProperties.getAuth().isEnabled()) {
            return true;
        }
        // Spring stores the matched mapping pattern as a request attribute; when it is absent the
        // key becomes empty, which matches no entry unless some mapping was registered under an
        // empty pattern, so the request passes.
        String urlPattern = Objects.toString(request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE), "");
        String method = request.getMethod();
        // Spring serves HEAD with the GET mapping when no mapping declares HEAD itself.
        if ("HEAD".equals(method) && !authInfoMap.containsKey(method + " " + urlPattern)) {
            method = "GET";
        }
        // Mappings that declare methods are keyed by method and pattern (see initUrlAuthMap).
        if (authInfoMap.containsKey(method + " " + urlPattern)) {
            // For example a GET on /x/5 matched by /x/{id} becomes "GET /x/{id}"; otherwise the
            // bare pattern is tried next.
            urlPattern = method + " " + urlPattern;
        }
        // No entry means the mapping carries no UrlAuth, so no token is needed.
        if (!authInfoMap.containsKey(urlPattern)) {
            return true;
        }
        //check permission
        UrlAuthInfo urlAuthInfo = authInfoMap.get(urlPattern);
        // an empty method set means the mapping accepts every HTTP method
        if (!urlAuthInfo.getMethods().isEmpty() && !urlAuthInfo.getMethods().contains(method)) {
            return true;
        }
        // The token is read only from this cookie, and its absence is answered with 401 before any
        // service call.
        Cookie tokenCookie = WebUtils.getCookie(request, "rqlToken");
        if (tokenCookie == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }

        ApiResult<UserAccount> result = tokenAuthService.validateToken(tokenCookie.getValue());
        if (!result.isSuccess()) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }
        UserAccount account = result.getData();
        // The token was valid, so an account without roles is refused with 403 rather than 401.
        if (StringUtils.isEmpty(account.getRoles())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return false;
        }
        UrlAuthRole needRole = urlAuthInfo.getRole();
        // The account's roles must contain the enum constant name of the required role.
        if (!account.getRoles().contains(needRole.name())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return false;
        }
        // Set only after every check passes; AuditorAwareImpl reads it for auditing during the
        // request.
        ContextHolder.setLoginId(account.getLoginId());
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {

    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        // Spring calls afterCompletion only for interceptors whose preHandle returned true, which
        // covers every path that set the login id; clearing it keeps a reused server thread from
        // carrying one request's user into the next.
        ContextHolder.resetLoginId();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // All mappings are registered by the time the context refreshes; applicationContext comes
        // from setApplicationContext, which Spring calls before any event.
        RequestMappingHandlerMapping handlerMapping = applicationContext.getBean(RequestMappingHandlerMapping.class);
        initUrlAuthMap(handlerMapping.getHandlerMethods());
    }

    protected void initUrlAuthMap(Map<RequestMappingInfo, HandlerMethod> urlMethodMapping) {
        StopWatch stopWatch = new StopWatch("initUrlAuthMap");
        stopWatch.start();
        for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : urlMethodMapping.entrySet()) {
            RequestMappingInfo info = entry.getKey();
            HandlerMethod handlerMethod = entry.getValue();
            Method method = handlerMethod.getMethod();
            // Only an annotation on the method itself counts; one on the controller class is not
            // looked at here.
            if (!method.isAnnotationPresent(UrlAuth.class)) {
                continue;
            }
            UrlAuth urlAuth = method.getAnnotation(UrlAuth.class);
            UrlAuthRole role = urlAuth.role();

            Set<String> patternSet = info.getPatternsCondition().getPatterns();
            Set<RequestMethod> reqMethods = info.getMethodsCondition().getMethods();
            // Converted to names such as "GET" so keys compare directly with
            // HttpServletRequest.getMethod().
            Set<String> methods = reqMethods.stream().map(e -> e.name()).collect(Collectors.toSet());
            UrlAuthInfo authInfo = UrlAuthInfo.builder().role(role).methods(methods).build();
            // Every pattern of one mapping shares the same UrlAuthInfo instance. Several mappings
            // can share a pattern with other methods and roles (GET and DELETE of /x/{id}), so a
            // mapping that declares methods gets one entry per method.
            patternSet.stream().forEach(pattern -> {
                if (methods.isEmpty()) {
                    // A later mapping with the same key replaces an earlier one, since HashMap.put
                    // overwrites.
                    authInfoMap.put(pattern, authInfo);
                } else {
                    methods.forEach(m -> authInfoMap.put(m + " " + pattern, authInfo));
                }
            });
        }
        stopWatch.stop();
        // Logs how long the scan took.
        LOGGER.info(stopWatch.prettyPrint());
    }
}
