/*
 * A bean of this type stops DefaultMvcExceptionAdvice from being registered; its methods mirror
 * that class's 400, 405, 404 and 500 handlers.
 */
package cn.calrania.rsq.component.exception;

import cn.calrania.rest.ApiResult;

import org.springframework.http.ResponseEntity;

public interface MvcExceptionAdvice {

    ResponseEntity<ApiResult> badRequestException(Exception ex);

    ResponseEntity<ApiResult> notSupportException(Exception ex);

    ResponseEntity<ApiResult> notFoundException(Exception ex);

    ResponseEntity<ApiResult> internalServerError(Exception ex);

}
