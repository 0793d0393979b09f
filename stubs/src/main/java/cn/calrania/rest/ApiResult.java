package cn.calrania.rest;

/**
 * Stand-in for the maker's REST library: the answer wrapper every endpoint returns, with only the
 * members this project calls. JSON fields: success, message, data.
 */
public class ApiResult<T> {

    private boolean success;

    private String message;

    private T data;

    public static <T> ApiResult<T> success() {
        return success(null);
    }

    public static <T> ApiResult<T> success(T data) {
        ApiResult<T> result = new ApiResult<>();
        result.success = true;
        result.data = data;
        return result;
    }

    public static <T> ApiResult<T> fail(String message) {
        ApiResult<T> result = new ApiResult<>();
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
