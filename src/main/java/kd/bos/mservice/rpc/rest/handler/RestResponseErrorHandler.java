package kd.bos.mservice.rpc.rest.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.mservice.sdk.util.SdkJSONUtils;
import kd.bos.mservice.serialization.KServiceSerializationFactory;

import org.springframework.core.log.LogFormatUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.lang.Nullable;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.UnknownHttpStatusCodeException;

/**
 * Treats 4xx and 5xx responses as errors and throws the matching Spring exception. Bodies in this
 * framework's serialized formats are decoded into readable text for the exception message.
 */
public class RestResponseErrorHandler implements ResponseErrorHandler {

    /**
     * Delegates to {@link #hasError(HttpStatus)} with the response status code.
     */
    @Override
    public boolean hasError(ClientHttpResponse response) throws IOException {
        int rawStatusCode = response.getRawStatusCode();
        HttpStatus statusCode = HttpStatus.resolve(rawStatusCode);
        // A code that HttpStatus does not know is judged by its series alone.
        return (statusCode != null ? hasError(statusCode) : hasError(rawStatusCode));
    }

    /**
     * Template method called from {@link #hasError(ClientHttpResponse)}.
     * <p>The default implementation checks if the given status code is
     * {@link HttpStatus.Series#CLIENT_ERROR CLIENT_ERROR} or
     * {@link HttpStatus.Series#SERVER_ERROR SERVER_ERROR}.
     * Can be overridden in subclasses.
     *
     * @param statusCode the HTTP status code
     * @return {@code true} if the response has an error; {@code false} otherwise
     */
    protected boolean hasError(HttpStatus statusCode) {
        return statusCode.isError();
    }

    /**
     * Template method called from {@link #hasError(ClientHttpResponse)}.
     * <p>The default implementation checks if the given status code is
     * {@link HttpStatus.Series#CLIENT_ERROR CLIENT_ERROR} or
     * {@link HttpStatus.Series#SERVER_ERROR SERVER_ERROR}.
     * Can be overridden in subclasses.
     *
     * @param unknownStatusCode the HTTP status code as raw value
     * @return {@code true} if the response has an error; {@code false} otherwise
     */
    protected boolean hasError(int unknownStatusCode) {
        HttpStatus.Series series = HttpStatus.Series.resolve(unknownStatusCode);
        // A code with no known series counts as no error.
        return (series == HttpStatus.Series.CLIENT_ERROR || series == HttpStatus.Series.SERVER_ERROR);
    }

    /**
     * Handle error response, resolves the {@link HttpStatus} first (throwing
     * {@link UnknownHttpStatusCodeException} for unknown status codes), then delegating to
     * {@link #handleError(ClientHttpResponse, HttpStatus)}.
     *
     * @see #handleError(ClientHttpResponse, HttpStatus)
     */
    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
        HttpStatus statusCode = HttpStatus.resolve(response.getRawStatusCode());
        HttpHeaders headers = response.getHeaders();
        if (statusCode == null) {
            byte[] body = null;
            String message = getErrorMessage(headers, response.getRawStatusCode(), response.getStatusText(), response.getBody(), getCharset(response));
            throw new UnknownHttpStatusCodeException(message, response.getRawStatusCode(), response.getStatusText(), response.getHeaders(), body, getCharset(response));
        } else {
            handleError(response, statusCode);
        }
    }

    /**
     * Template method called from {@link #handleError(ClientHttpResponse)}.
     * <p>The default implementation throws:
     * <ul>
     * <li>{@link HttpClientErrorException} if the status code is {@link HttpStatus.Series#CLIENT_ERROR CLIENT_ERROR};
     * <li>{@link HttpServerErrorException} if the status code is {@link HttpStatus.Series#SERVER_ERROR SERVER_ERROR};
     * <li>{@link UnknownHttpStatusCodeException} in other cases.
     * </ul>
     *
     * @param response   the response with the error
     * @param statusCode the HTTP status code
     * @throws IOException                   in case of I/O errors
     */
    protected void handleError(ClientHttpResponse response, HttpStatus statusCode) throws IOException {
        String statusText = response.getStatusText();
        HttpHeaders headers = response.getHeaders();
        InputStream in = response.getBody();

        // The stream is read once by getErrorMessage, so the exception carries the body only
        // through its message. The raw-bytes argument stays null.
        byte[] body = null;
        Charset charset = getCharset(response);
        // Example: a 500 whose body is a serialized exception gives "500 Internal Server Error:
        // {"errorInfo":"..."}".
        String message = getErrorMessage(headers, statusCode.value(), statusText, in, charset);

        switch (statusCode.series()) {
            case CLIENT_ERROR:
                throw HttpClientErrorException.create(message, statusCode, statusText, headers, body, charset);
            case SERVER_ERROR:
                throw HttpServerErrorException.create(message, statusCode, statusText, headers, body, charset);
            default:
                throw new UnknownHttpStatusCodeException(message, statusCode.value(), statusText, headers, body, charset);
        }
    }

    private String getErrorMessage(HttpHeaders headers, int rawStatusCode, String statusText, @Nullable InputStream inputStream,
                                   @Nullable Charset charset) throws IOException {
        String preface = rawStatusCode + " " + statusText + ": ";
        // ObjectUtils.isEmpty treats only a null stream as empty. An open stream with no bytes is
        // still read further down.
        if (ObjectUtils.isEmpty(inputStream)) {
            return preface + "[no body]";
        } else {
            Collection<String> collection = headers.get("Content-Type");
            if (collection != null) {
                for (String contentType : collection) {
                    // Only the first matching Content-Type value is used. The body is decoded with
                    // the default binary serializer whatever codecType the response carries.
                    if (contentType.contains("application/xx-rest-converter") || contentType.contains("application/xx-kd-serialization")) {
                        String bodyText;
                        try {
                            Serializable s = (Serializable) KServiceSerializationFactory.getDefaultBinarySerializer().deserialize(inputStream, null);
                            //如果是异常，转成包含堆栈信息的json
                            if (s instanceof Throwable) {
                                bodyText = toJsonString((Throwable) s);
                            } else {
                                bodyText = SdkJSONUtils.toString(s);
                            }
                        } catch (Exception e) {
                            //防止无法json序列化报错
                            bodyText = "restResponseErrorHandler deserialize failed to serializing business exceptions; "
                                    + e.getMessage();
                        }
                        // A max length of -1 keeps the whole text, and newlines are replaced so a
                        // stack trace stays on one line.
                        bodyText = LogFormatUtils.formatValue(bodyText, -1, true);
                        return preface + bodyText;
                    }
                }
            }

            // A response without a charset is read as UTF-8.
            charset = charset != null ? charset : StandardCharsets.UTF_8;
            String bodyText = new String(FileCopyUtils.copyToByteArray(inputStream), charset);
            bodyText = LogFormatUtils.formatValue(bodyText, -1, true);
            return preface + bodyText;
        }
    }

    /**
     * Produces {"errorInfo": "<stack trace>"}. If building that fails, Jackson serializes the
     * throwable itself instead.
     */
    private String toJsonString(Throwable t) throws Exception {
        ObjectMapper om = new ObjectMapper();

        if (t == null) {
            throw new NullPointerException();
        }

        try {
            Throwable e = extractException(t);
            if (e == null) {
                e = t;
            }
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            Throwable detail = e;
            // Only the innermost cause's stack trace is printed, starting from the exception that
            // extractException picked.
            while (detail != null && detail.getCause() != null) {
                detail = detail.getCause();
            }
            if (detail != null) {
                detail.printStackTrace(pw);
            } else {
                pw.println("         ====================up is the cause exception,below is more =====================     ");
                e.printStackTrace(pw);
            }

            pw.flush();
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("errorInfo", sw.toString());
            return om.writeValueAsString(param);
        } catch (Exception e) {
            return om.writeValueAsString(t);
        }
    }

    /**
     * Walks the cause chain and stops at the first exception whose class is exactly
     * RuntimeException (subclasses do not count) or at the first NullPointerException.
     * InvocationTargetException is followed through its target. If neither is found, the original
     * exception is returned.
     */
    private Throwable extractException(Throwable e) {
        Throwable result = e;
        while (e != null) {
            //说明一个请用RuntimeException包一层的，该场景取RuntimeException
            if (e.getClass().equals(RuntimeException.class)) {
                return e;
            }
            //也直接返回。NullPointerException通常没有错误信息
            if (e instanceof NullPointerException) {
                return e;
            }
            //InvocationTargetException 取目标异常，其余取cause
            if (e instanceof InvocationTargetException) {
                e = ((InvocationTargetException) e).getTargetException();
            } else {
                e = e.getCause();
            }
        }
        return result;
    }

    @Nullable
    protected Charset getCharset(ClientHttpResponse response) {
        HttpHeaders headers = response.getHeaders();
        MediaType contentType = headers.getContentType();
        return (contentType != null ? contentType.getCharset() : null);
    }

}
