/*
 * Turns exceptions thrown by controllers into ApiResult.fail bodies carrying the exception
 * message, grouped into 400, 405, 404 and 500 responses. Spring picks the handler whose listed
 * type is nearest to the thrown exception's class. So an IllegalArgumentException gets 400 even
 * though Throwable is listed for 500. Each handler sets its status through the returned
 * ResponseEntity, and its ResponseStatus annotation names the same code. SQL errors are translated
 * through OracleErrorCode only when the configured database is Oracle.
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

/**
 * Registered only in a web application, and only when no MvcExceptionAdvice bean is defined.
 */
@RestControllerAdvice
@ConditionalOnClass(RestControllerAdvice.class)
@ConditionalOnMissingBean(MvcExceptionAdvice.class)
@ConditionalOnWebApplication
public class DefaultMvcExceptionAdvice {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultMvcExceptionAdvice.class);

    /**
     * The property is bound by name to the Database enum. It is read only by sqlException, to test
     * for ORACLE.
     */
    @Value("${spring.datasource.rsq.databaseType}")
    Database databaseType;

    //参数错误
    @ExceptionHandler({
            MissingServletRequestParameterException.class,
            ServletRequestBindingException.class,
            TypeMismatchException.class,
            HttpMessageNotReadableException.class,
            MethodArgumentNotValidException.class,
            MissingServletRequestPartException.class,
            InvalidAccessException.class,
            IllegalArgumentException.class,
            BindException.class})
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public ResponseEntity<ApiResult> badRequestException(Exception ex) {
        // Logged at warn with the stack trace, and the message is sent to the client unchanged.
        LOGGER.warn(ex.getMessage(), ex);
        return ResponseEntity.badRequest().body(ApiResult.fail(ex.getMessage()));
    }

    //方法不支持
    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    @ResponseStatus(HttpStatus.METHOD_NOT_ALLOWED)
    public ResponseEntity<ApiResult> notSupportException(Exception e) {
        // Not logged. The client gets only the message.
        return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).body(ApiResult.fail(e.getMessage()));
    }

    //404
    @ExceptionHandler(NoHandlerFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public ResponseEntity<ApiResult> notFoundException(Exception ex) {
        // Answers 404 with an empty body rather than an ApiResult.
        return ResponseEntity.notFound().build();
    }

    //sql 执行异常
    @ExceptionHandler({PersistenceException.class, SQLException.class})
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public ResponseEntity<ApiResult> sqlException(Exception e) {
        LOGGER.error(e.getMessage(), e);
        // Only a direct SQLException on Oracle is translated. A PersistenceException returns its
        // own message, even when it wraps an SQLException.
        if (e instanceof SQLException && Database.ORACLE == databaseType) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(ApiResult.fail(OracleErrorCode.translate((SQLException) e)));
        }
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(ApiResult.fail(e.getMessage()));
    }

    //500
    @ExceptionHandler({
            ConversionNotSupportedException.class,
            HttpMessageNotWritableException.class,
            HttpClientErrorException.class,
            NestedRuntimeException.class,
            AsyncRequestTimeoutException.class,
            Throwable.class
    })
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public ResponseEntity<ApiResult> internalServerError(Exception ex) {
        // For a client error from an outbound HTTP call, the remote response body, decoded as
        // UTF-8, is logged and returned instead of the exception message.
        if (ex instanceof HttpClientErrorException) {
            String s = new String(((HttpClientErrorException) ex).getResponseBodyAsByteArray(), StandardCharsets.UTF_8);
            LOGGER.error(s, ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(ApiResult.fail(s));
        }
        // All other errors in this group are logged at error level with the stack trace, and their
        // message is sent back with status 500.
        LOGGER.error(ex.getMessage(), ex);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(ApiResult.fail(ex.getMessage()));
    }



}
