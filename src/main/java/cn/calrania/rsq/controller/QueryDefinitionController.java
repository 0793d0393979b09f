/*
 * Provides create, read, update, delete and search endpoints for stored query definitions, all
 * going through QueryDefinitionService. Reads and list are annotated for the USER role, and
 * changes for ADMIN. Create saves the posted body as it is, while update loads the stored
 * definition by path id and copies selected fields onto it. Delete removes by query id, and list
 * builds a JPA Specification from optional filters.
 */
package cn.calrania.rsq.controller;

import cn.calrania.helper.sql.builder.JpaSpecBuilder;
import cn.calrania.rest.ApiResult;
import cn.calrania.rsq.component.security.auth.UrlAuth;
import cn.calrania.rsq.component.security.auth.UrlAuthRole;
import cn.calrania.rsq.domain.pg.QueryDefinition;
import cn.calrania.rsq.service.QueryDefinitionService;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rsq-query-definition")
public class QueryDefinitionController {

    @Autowired
    QueryDefinitionService queryDefinitionService;

    @GetMapping("/{queryId}")
    @UrlAuth(role = UrlAuthRole.USER)
    public ApiResult<QueryDefinition> getByQueryId(@PathVariable String queryId) {
        QueryDefinition queryDefinition = queryDefinitionService.findByQueryId(queryId);
        return ApiResult.success(queryDefinition);
    }

    @PostMapping("")
    @UrlAuth(role = UrlAuthRole.ADMIN)
    public ApiResult createQueryDefinition(@RequestBody QueryDefinition queryDefinition) {
        return ApiResult.success(queryDefinitionService.save(queryDefinition));
    }

    @DeleteMapping("/{queryId}")
    @UrlAuth(role = UrlAuthRole.ADMIN)
    public ApiResult deleteQueryDefinition(@PathVariable String queryId) {
        queryDefinitionService.delete(queryId);
        return ApiResult.success();
    }

    @PostMapping("/{queryId}")
    @UrlAuth(role = UrlAuthRole.ADMIN)
    public ApiResult updateQueryDefinitioin(@PathVariable String queryId, @RequestBody QueryDefinition queryDefinition) {
       // The record is looked up by the path id, and any queryId in the body is ignored.
       QueryDefinition toUpdate = queryDefinitionService.findByQueryId(queryId);
        if (toUpdate == null) {
            return ApiResult.fail("query definition not found");
        }
        // Only the data source, sort orders, query params and SQL are copied. Every other field of
        // the stored definition, such as its namespace and auth infos, keeps its stored value.
        toUpdate.setDataSource(queryDefinition.getDataSource());
        toUpdate.setSortOrders(queryDefinition.getSortOrders());
        toUpdate.setQueryParams(queryDefinition.getQueryParams());
        toUpdate.setSql(queryDefinition.getSql());
        return ApiResult.success(queryDefinitionService.save(toUpdate));
    }

    /**
     * Without paging parameters, the page defaults to the first 20 rows with the newest
     * createdDate first.
     */
    @GetMapping("/list")
    @UrlAuth(role = UrlAuthRole.USER)
    public ApiResult<Page<QueryDefinition>> list(@RequestParam(required = false) String queryId,
                                                 @RequestParam(required = false) String namespace,
                                                 @PageableDefault(page = 0, size = 20, sort = "createdDate", direction = Sort.Direction.DESC) Pageable pageable) {
        // A filter is added only when its value is non-blank, so empty or whitespace-only values
        // put no condition on that column. When both filters are given, they are combined with
        // and.
        JpaSpecBuilder<QueryDefinition> specBuilder = JpaSpecBuilder.newInstance();
        if (StringUtils.isNotBlank(queryId)) {
            // The intersection cast makes the lambda serializable as well as a Specification. The
            // captured queryId is compared for exact equality.
            specBuilder.and((Specification & Serializable) (root, query, cb) -> cb.equal(root.get("queryId"), queryId));
        }
        if (StringUtils.isNotBlank(namespace)) {
            specBuilder.and((Specification & Serializable) (root, query, cb) -> cb.equal(root.get("namespace"), namespace));
        }
        return ApiResult.success(queryDefinitionService.findAll(specBuilder.build(), pageable));
    }
}
