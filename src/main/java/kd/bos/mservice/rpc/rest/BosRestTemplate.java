/*
 * Spring RestTemplate that can reroute requests to a unified converter endpoint. When conversion
 * is on, it records the caller's HttpEntity and response type as they pass through
 * httpEntityCallback. doExecute then wraps the original body or query in a CommonRpcParam,
 * rewrites the URL, and sends a POST through the consumer interceptor chain. State is shared
 * through keyed entries in BosRestTemplateManager, so the callback must run before doExecute, and
 * doExecute clears the recorded body and type in every case. When the converter flag is off, plain
 * RestTemplate behavior applies.
 */
package kd.bos.mservice.rpc.rest;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.context.BaseContext;
import kd.bos.mservice.rpc.interceptor.InterceptorChainProvider;
import kd.bos.mservice.rpc.rest.manager.BosRestTemplateManager;
import kd.bos.mservice.sdk.instance.KdInstance;
import kd.bos.mservice.sdk.util.SdkStringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.lang.Nullable;
import org.springframework.util.Assert;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class BosRestTemplate extends RestTemplate {

    private final static Logger log = LoggerFactory.getLogger(BosRestTemplate.class);

    /**
     * Pattern for match a valid URI
     */
    private static final Pattern URI_PATTERN = Pattern.compile("^(([^:/?#]+):)?(//(([^@\\[/?#]*)@)?" +
            "(\\[[\\p{XDigit}:.]*[%\\p{Alnum}]*]|[^\\[/?#:]*)(:(\\d*(?:\\{[^/]+?\\})?))?)?" +
            "([^?#]*)(\\?([^#]*))?(#(.*))?");

    /**
     * Interface name used to resolve the target application's registered name when the URL has no
     * port.
     */
    private final static String interfaceName = "kd.bos.service.InvokeService";

    /**
     * Read once at class load. Every converter path below is built from this prefix.
     */
    private static final String contextPath = System.getProperty("feign.client.context.path");

    /**
     * Change URI to get type interface
     */
    private static final String KD_CONVERTER_SERVICE_GET = contextPath + "/" + "kdconverterserviceGet";
    /**
     * Change URI to post type interface
     */
    private static final String KD_CONVERTER_SERVICE_POST = contextPath + "/" + "kdconverterservicePost";
    /**
     * Change URI to post type interface
     */
    private static final String KD_CONVERTER_SERVICE_POST_STRING = contextPath + "/" + "kdconverterservicePostForString";
    /**
     * Change URI to unified interface
     */
    private static final String KD_CONVERTER_SERVICE_REQUEST = contextPath + "/" + "kdConverterServiceRequest";

    public BosRestTemplate() {
        super();
    }

    public BosRestTemplate(ClientHttpRequestFactory requestFactory) {
        super(requestFactory);
    }

    /**
     * Execute HTTP method to the gateway to forward URL requests
     */
    @Nullable
    @Override
    protected <T> T doExecute(URI url, @Nullable HttpMethod method, @Nullable RequestCallback requestCallback,
                              @Nullable ResponseExtractor<T> responseExtractor) throws RestClientException {
        try {
            // Conversion is decided per call from the manager's flag. When it is off, the original
            // URL, method and callback are used unchanged.
            if (!BosRestTemplateManager.getKdConverterFlag()) {
                return super.doExecute(url, method, requestCallback, responseExtractor);
            }
            CommonRpcParam commonRpcParam = createCommonRpcParam();
            Object obj = BosRestTemplateManager.get("currentResponseType");
            if (obj != null) {
                // super.httpEntityCallback is called directly, so the rebuilt entity is not
                // recorded again by this class's override. The recorded response type is kept so
                // the callback is built as it would be for the caller's own request.
                requestCallback = super.httpEntityCallback(rebuildHttpEntity(url, method, commonRpcParam), (Type) obj);
            } else {
                requestCallback = super.httpEntityCallback(rebuildHttpEntity(url, method, commonRpcParam));
            }
            // The URL is rewritten after the entity is built. The entity holds the same
            // CommonRpcParam, so the method name and appId set here are present when the body is
            // written.
            URI expanded = convertUrl(commonRpcParam, url);

            RequestCallback finalRequestCallback = requestCallback;
            // Interceptors run first. The real request then always goes out as a POST to the
            // rewritten URI, and the original method travels only in the attachments.
            return (T) InterceptorChainProvider.getConsumerChain().handle(commonRpcParam,
                    () -> super.doExecute(expanded, HttpMethod.POST, finalRequestCallback, responseExtractor));
        } catch (Throwable e) {
            // Every failure, including those thrown by interceptors or by the HTTP call, reaches
            // the caller as RpcException with the original URL.
            throw new RpcException("BosRestTemplate URISyntaxException,Url:" + url + ",errMessage:" + e.getMessage(), e);
        } finally {
            // Recorded entries are cleared even on failure, so the next request cannot pick up
            // this request's body or response type.
            BosRestTemplateManager.remove("currentRequestBody");
            BosRestTemplateManager.remove("currentResponseType");
        }
    }

    @Override
    public <T> RequestCallback httpEntityCallback(@Nullable Object requestBody) {
        // Records the body when conversion applies, then builds the normal Spring callback from
        // the unchanged body.
        return super.httpEntityCallback(putCurrentRequestBody(requestBody, null));
    }

    @Override
    public <T> RequestCallback httpEntityCallback(@Nullable Object requestBody, Type responseType) {
        return super.httpEntityCallback(putCurrentRequestBody(requestBody, responseType), responseType);
    }

    /**
     * The fixed interface name "restTemplate" marks these calls for the interceptors. The method
     * name is set later by convertUrl.
     */
    private CommonRpcParam createCommonRpcParam() {
        CommonRpcParam commonRpcParam = new CommonRpcParam();
        commonRpcParam.setInterfaceName("restTemplate");
        commonRpcParam.setBaseContext(BaseContext.get());
        return commonRpcParam;
    }

    private Object rebuildHttpEntity(URI url, @Nullable HttpMethod method, CommonRpcParam commonRpcParam) {
        // Expects the HttpEntity recorded by putCurrentRequestBody for this call.
        HttpEntity httpEntity = (HttpEntity) BosRestTemplateManager.get("currentRequestBody");

        HttpHeaders requestHeaders = httpEntity.getHeaders();
        HttpHeaders headers = new HttpHeaders();
        if (!requestHeaders.isEmpty()) {
            // Header values are copied into new lists, so adding codecType below does not change
            // the caller's entity.
            requestHeaders.forEach((key, values) -> headers.put(key, new ArrayList<>(values)));

            // The codec is chosen only when the request has headers; with no headers, no codec
            // header is added and none is recorded.
            String codeType = getCodeType(requestHeaders);
            if (codeType != null) {
                BosRestTemplateManager.setCodeType(codeType);
            } else {
                //默认是javaobj类型
                headers.add("codecType", "javaobj");
                BosRestTemplateManager.setCodeType("javaobj");
            }
        }
        // For GET, the query string becomes the only parameter. For example, ?a=1&b=2 gives params
        // ["a=1&b=2"]. With an empty query, neither params nor attachments are set.
        if (HttpMethod.GET.equals(method)) {
            String query = url.getQuery();
            if (SdkStringUtils.isNotEmpty(query)) {
                commonRpcParam.setParams(new Object[]{query});
                commonRpcParam.getAttachments().put("rpcType", "restTemplate");
                commonRpcParam.getAttachments().put("rpcRequestMethod", HttpMethod.GET.name());
            }
        } else {
            // Every non-GET method is recorded as POST, and the entity body becomes the single
            // parameter.
            commonRpcParam.getAttachments().put("rpcType", "restTemplate");
            commonRpcParam.getAttachments().put("rpcRequestMethod", HttpMethod.POST.name());
            commonRpcParam.setParams(new Object[]{httpEntity.getBody()});
        }

        // Replaces the caller's content type, so the message converter for this media type
        // serializes the CommonRpcParam.
        headers.setContentType(new MediaType("application", "xx-rest-converter", StandardCharsets.UTF_8));
        return new HttpEntity(commonRpcParam, headers);
    }

    /**
     * 开启转换时记录原始RequestBody及响应类型
     */
    private Object putCurrentRequestBody(Object requestBody, Type responseType) {
        if (requestBody instanceof HttpEntity) {
            HttpEntity requestEntity = (HttpEntity) requestBody;
            HttpHeaders requestHeaders = requestEntity.getHeaders();
            // Conversion turns on when the flag is already set or when the entity carries the
            // header kdConvertEnable=true. It then stays set on the manager for later calls.
            if (BosRestTemplateManager.getKdConverterFlag() || "true".equals(getHeadValue(requestHeaders, "kdConvertEnable"))) {
                BosRestTemplateManager.setKdConverterFlag(true);
                BosRestTemplateManager.put("currentRequestBody", requestBody);
                if (responseType != null) {
                    BosRestTemplateManager.put("currentResponseType", responseType);
                }
            }
        }
        // The body is always returned as given; recording only has a side effect.
        return requestBody;
    }

    /**
     * 把原始地址改写为统一转换接口地址
     *
     * @return URI
     */
    private URI convertUrl(CommonRpcParam commonRpcParam, URI uri) throws URISyntaxException {
        if (!BosRestTemplateManager.getKdConverterFlag()) {
            return uri;
        }
        // Regex groups used below: 2 scheme, 5 user info, 6 host, 8 port, 9 path, 11 query and 13
        // fragment.
        String url = uri.toString();
        Assert.notNull(uri, "URI must not be null");
        Matcher matcher = URI_PATTERN.matcher(url);
        if (matcher.matches()) {
            String scheme = matcher.group(2);
            String userInfo = matcher.group(5);
            String host = matcher.group(6);
            String portStr = matcher.group(8);
            String path = matcher.group(9);
            String query = matcher.group(11);
            String fragment = matcher.group(13);
            String originalUri;
            // The context path, or /mservice, is stripped to get the original URI. For example,
            // with context path /ctx, /ctx/a/b becomes /a/b, and /mservice/a/b also becomes /a/b.
            if (path.startsWith(contextPath + "/")) {
                originalUri = path.substring(contextPath.length());
            } else if (path.startsWith("/mservice/")) {
                originalUri = path.substring("/mservice".length());
            } else {
                originalUri = path;
            }
            // The original path travels as the RPC method name, and the query is dropped because
            // GET parameters already sit in the body.
            commonRpcParam.setMethodName(originalUri);
            BosRestTemplateManager.setOriginalUri(originalUri);
            path = KD_CONVERTER_SERVICE_REQUEST;
            query = "";
            // No port means the host is a logical application name and must be resolved. An
            // explicit port keeps the host exactly as written.
            int port = SdkStringUtils.isNotEmpty(portStr) ? Integer.parseInt(portStr) : -1;
            if (port == -1) {
                // In app-split mode, the host is recorded as the appId and replaced by the
                // looked-up application name; otherwise it becomes the invoke interface's
                // registered name.
                if (KdInstance.isAppSplit()) {
                    BosRestTemplateManager.put("appId", host);
                    commonRpcParam.setAppId(host);
                    host = RegisterAppNameUtils.getLookupAppName(host, interfaceName);
                } else {
                    host = RegisterAppNameUtils.getRegisterInterfaceName(interfaceName);
                }
            }

            return new URI(scheme, userInfo, host, port, path, query, fragment);
        } else {
            // A URL that does not match the pattern is rejected. doExecute then wraps this
            // exception in RpcException.
            throw new IllegalArgumentException("[" + uri + "] is not a valid URI");
        }
    }

    /**
     * Returns the first value for the header, or an empty string when the header is absent or has
     * no values.
     */
    private String getHeadValue(HttpHeaders headers, String key) {
        Collection<String> collections = headers.get(key);
        if (collections == null || collections.isEmpty()) {
            return "";
        }
        return collections.iterator().next();
    }

    /**
     * Returns the first recognized codec among the header's values and skips unknown ones. It
     * returns null when the header is absent or has no recognized value, and the caller then
     * defaults to javaobj.
     */
    private String getCodeType(HttpHeaders headers) {
        Collection<String> collections = headers.get("codecType");
        if (collections == null || collections.isEmpty()) {
            return null;
        }

        for (String type : collections) {
            if ("javaobj".equals(type)) {
                return "javaobj";
            } else if ("json".equals(type)) {
                return "json";
            }
        }

        return null;
    }
}
