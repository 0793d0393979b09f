/*
 * Turns exceptions escaping controllers into ApiResult failure bodies with an HTTP status: 400 for
 * request binding, validation, IllegalArgumentException and InvalidAccessException, 405 for
 * unsupported methods, 404 for missing handlers, and 500 for persistence, SQL and any other
 * Throwable. It is registered only in a web application and only while no MvcExceptionAdvice bean
 * exists, so an application replaces this whole set by providing one. A SQLException gets
 * Oracle-specific text from OracleErrorCode when the configured database type is ORACLE.
 */
package cn.calrania.rsq.component.exception;

import cn.calrania.rest.ApiResult;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.ConversionNotSupportedException;
import org.springframework.beans.TypeMismatchException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.core.NestedRuntimeException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.validation.BindException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.context.request.async.AsyncRequestTimeoutException;
import org.springframework.web.multipart.support.MissingServletRequestPartException;
import org.springframework.web.servlet.NoHandlerFoundException;

@RestControllerAdvice
@ConditionalOnClass(RestControllerAdvice.class)
@ConditionalOnMissingBean(MvcExceptionAdvice.class)
@ConditionalOnWebApplication
public class DefaultMvcExceptionAdvice {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultMvcExceptionAdvice.class);
    /**
     * Bound from spring.datasource.rsq.databaseType, whose value must be a Database constant name
     * such as ORACLE; the placeholder has no default, so a missing property fails bean creation.
     */
    @Value("${spring.datasource.rsq.databaseType}")
    Database databaseType;

    /**
     * Spring picks the handler whose listed type is closest to the thrown exception, so these
     * types win over the Throwable catch-all below; a NumberFormatException, being an
     * IllegalArgumentException, lands here as 400.
     */
    @ExceptionHandler({
            MissingServletRequestParameterException.class, ServletRequestBindingException.class,
            TypeMismatchException.class, HttpMessageNotReadableException.class, MethodArgumentNotValidException.class,
            MissingServletRequestPartException.class, InvalidAccessException.class, IllegalArgumentException.class,
            BindException.class})
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public ResponseEntity<ApiResult> badRequestException(Exception ex) {
        // Logged at warn rather than error because the fault lies in the request; the message goes
        // back to the caller unchanged.
        LOGGER.warn(ex.getMessage(), ex);
        return ResponseEntity.badRequest().body(ApiResult.fail(ex.getMessage()));
    }

    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    @ResponseStatus(HttpStatus.METHOD_NOT_ALLOWED)
    public ResponseEntity<ApiResult> notSupportException(Exception e) {
        return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).body(ApiResult.fail(e.getMessage()));
    }

    @ExceptionHandler(NoHandlerFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public ResponseEntity<ApiResult> notFoundException(Exception ex) {
        // Unlike the other handlers this sends 404 with an empty body, not an ApiResult.
        return ResponseEntity.notFound().build();
    }

    @ExceptionHandler(value = {PersistenceException.class, SQLException.class})
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public ResponseEntity<ApiResult> sqlException(Exception e) {
        LOGGER.error(e.getMessage(), e);
        // Only a raw SQLException is translated; a PersistenceException, even one wrapping an
        // Oracle error, and a SQLException on other databases return their own message.
        if (e instanceof SQLException && Database.ORACLE == databaseType) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(ApiResult.fail(OracleErrorCode.translate((SQLException) e)));
        } else {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(ApiResult.fail(e.getMessage()));
        }
    }

    /**
     * Throwable makes this the fallback for anything no closer handler claims;
     * HttpClientErrorException also derives from NestedRuntimeException, and both routes lead
     * here.
     */
    @ExceptionHandler({
            ConversionNotSupportedException.class, HttpMessageNotWritableException.class,
            HttpClientErrorException.class, NestedRuntimeException.class,
            AsyncRequestTimeoutException.class, Throwable.class
    })
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public ResponseEntity<ApiResult> internalServerError(Exception ex) {
        if (ex instanceof HttpClientErrorException) {
            // For a failed outbound REST call, the remote server's response body, decoded as
            // UTF-8, replaces the exception message in both the log and the reply.
            String errorMsg = new String(((HttpClientErrorException) ex).getResponseBodyAsByteArray(), StandardCharsets.UTF_8);
            LOGGER.error(errorMsg, ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(ApiResult.fail(errorMsg));
        }
        LOGGER.error(ex.getMessage(), ex);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(ApiResult.fail(ex.getMessage()));
    }

}
