package cn.calrania.rsq.component.security.auth;

import java.util.Set;

import lombok.Builder;
import lombok.Data;

/**
 * The role a mapped pattern needs, and the HTTP methods of that mapping.
 */
@Data
@Builder
public class UrlAuthInfo {

    private UrlAuthRole role;

    private Set<String> methods;
}
