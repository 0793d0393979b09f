/*
 * Exposes REST endpoints under /rsq-query-definition to fetch, create, update, delete and page
 * through stored query definitions, passing each request to the shared QueryDefinitionService and
 * wrapping the outcome in an ApiResult. The read endpoints are annotated for the USER role and the
 * write endpoints for the ADMIN role. Update loads the stored record first and overwrites selected
 * fields before saving. The list endpoint turns optional filters into a JPA Specification.
 */
package cn.calrania.rsq.controller;

import cn.calrania.helper.sql.builder.JpaSpecBuilder;
import cn.calrania.rest.ApiResult;
import cn.calrania.rsq.component.security.annotation.AuthRole;
import cn.calrania.rsq.component.security.annotation.RequiresRole;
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

    /**
     * The single service instance is shared by every handler; the controller keeps no state of its
     * own.
     */
    @Autowired
    QueryDefinitionService queryDefinitionService;


    @GetMapping("/{queryId}")
    @RequiresRole(role = AuthRole.USER)
    public ApiResult<QueryDefinition> getByQueryId(@PathVariable String queryId) {
        return ApiResult.success(queryDefinitionService.findByQueryId(queryId));
    }

    //create
    @PostMapping("")
    @RequiresRole(role = AuthRole.ADMIN)
    public ApiResult createQueryDefinition(@RequestBody QueryDefinition queryDefinition) {
        // The response carries whatever save returns for the posted entity.
        return ApiResult.success(queryDefinitionService.save(queryDefinition));
    }

    //delete
    @DeleteMapping("/{queryId}")
    @RequiresRole(role = AuthRole.ADMIN)
    public ApiResult deleteQueryDefinition(@PathVariable String queryId) {
        queryDefinitionService.delete(queryId);
        // Success is only reached after delete returns; an exception from the service skips this
        // wrapper.
        return ApiResult.success();
    }

    //update
    @PostMapping("/{queryId}")
    @RequiresRole(role = AuthRole.ADMIN)
    public ApiResult updateQueryDefinitioin(@PathVariable String queryId, @RequestBody QueryDefinition queryDefinition) {
        QueryDefinition oldQueryDefinition = queryDefinitionService.findByQueryId(queryId);
        // If no record matches the path id, a failure result is returned and nothing is saved.
        if (oldQueryDefinition == null) {
            return ApiResult.fail("query definition not found");
        }
        // Only data source, sort orders, query params and SQL are copied, so every other attribute
        // keeps its stored value.
        oldQueryDefinition.setDataSource(queryDefinition.getDataSource());
        oldQueryDefinition.setSortOrders(queryDefinition.getSortOrders());
        oldQueryDefinition.setQueryParams(queryDefinition.getQueryParams());
        oldQueryDefinition.setSql(queryDefinition.getSql());

        // Saving the loaded instance rather than the request body keeps the stored record's
        // identity.
        return ApiResult.success(queryDefinitionService.save(oldQueryDefinition));
    }


    @GetMapping("/list")
    @RequiresRole(role = AuthRole.USER)
    public ApiResult<Page<QueryDefinition>> list(@RequestParam(required = false) String queryId,
                                                 @RequestParam(required = false) String namespace,
                                                 @PageableDefault(page = 0, size = 20, sort = {"createdDate"}, direction = Sort.Direction.DESC) Pageable pageable) {
        JpaSpecBuilder specBuilder = JpaSpecBuilder.newInstance();
        // Blank or missing filters add no predicate; if both are given they are combined with and,
        // so queryId "a" plus namespace "x" must match both.
        if (StringUtils.isNotBlank(queryId)) {
            // The intersection cast makes the lambda Serializable as well as a Specification.
            specBuilder.and((Specification<QueryDefinition> & Serializable) (root, query, cb) -> {
                return cb.equal(root.get("queryId"), queryId);
            });
        }


        if (StringUtils.isNotBlank(namespace)) {
            specBuilder.and((Specification<QueryDefinition> & Serializable) (root, query, cb) -> {
                return cb.equal(root.get("namespace"), namespace);
            });
        }

        return ApiResult.success(queryDefinitionService.findAll(specBuilder.build(), pageable));
    }


}
