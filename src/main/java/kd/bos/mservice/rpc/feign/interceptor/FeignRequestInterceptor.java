/*
 * Prepares each outgoing Feign request by adding headers and setting per-thread marks that the
 * load-balancing client reads later. Requests to the dispatch path get only a codec header and a
 * conversion mark. Other requests are classified by isKdConvertUrlEnable, using the client
 * interface's annotation and the service environment. Converted requests have their original path
 * saved in a header and are retargeted to the converter endpoint; a GET is turned into a POST
 * whose body is taken from the thread. Unconverted requests instead get headers from each loaded
 * ThridHeadProvider, and no header already on the template is overwritten.
 */
package kd.bos.mservice.rpc.feign.interceptor;

import feign.Request;
import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.BiConsumer;

import kd.bos.mservice.common.ServiceEnv;
import kd.bos.mservice.common.rpc.FeignRequsetParam;
import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.mservice.rpc.feign.ThridHeadProvider;
import kd.bos.mservice.rpc.feign.annotation.EnableTianShuInvoke;
import kd.bos.mservice.sdk.thread.InnerThreadTruck;
import kd.bos.mservice.sdk.util.SdkStringUtils;
import kd.bos.mservice.serialization.KServiceSerializationFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;

public class FeignRequestInterceptor implements RequestInterceptor, Ordered {

    private static final Logger log = LoggerFactory.getLogger(FeignRequestInterceptor.class);
    private static final String REQUEST_DISPATCH_SERVICE_FEIGN = "/kdDispatchServiceFeign";
    private static final String FEIGN_KD_CONVERTER_SERVICE_REQUEST = "/kdConverterServiceRequest";
    /**
     * Static and shared by every instance; each constructor call writes into it, and it is handed
     * to RegisterAppNameUtils on every converted request.
     */
    private static final FeignRequsetParam fparam = new FeignRequsetParam();
    /**
     * Used both as a substring test and as the regex passed to split in build.
     */
    private static final String contextPath =
        System.getProperty("feign.client.context.path", "ierp");
    private static final boolean isFeignConverterEnable =
        Boolean.parseBoolean(System.getProperty("mservice.feign.converter.enable", "true"));

    /**
     * Boolean.getBoolean is false unless the property is exactly "true", so this flag is off by
     * default.
     */
    private static final boolean isRegisterWithAppName =
        Boolean.getBoolean("mservice.feign.register.withappname");

    /**
     * Held per instance and iterated lazily in setThridHead, so providers are instantiated on
     * first use.
     */
    private final ServiceLoader<ThridHeadProvider> thridHeadloader =
        ServiceLoader.load(ThridHeadProvider.class);

    public FeignRequestInterceptor() {
        fparam.setInterfaceName("kd.bos.service.InvokeService");
        fparam.setMethodName("invoke");
    }

    @Override
    public void apply(RequestTemplate requestTemplate) {
        if (ServiceEnv.isTianShuService()) {
            setHeaderIfEmpty(requestTemplate, "isTianshu",
                Boolean.TRUE.toString());
        }
        // An exact match on the template path; the early return skips conversion and third-party
        // headers for dispatch calls.
        if (REQUEST_DISPATCH_SERVICE_FEIGN.equals(requestTemplate.url())) {
            InnerThreadTruck.put("kdConvertAppIdToAppNameEnable", "true");
            String codeType = RegisterAppNameUtils.getRequestCodecType();
            if (SdkStringUtils.isNotEmpty(codeType)) {
                // 指定了编码类型时分发使用json序列化
                setHeaderIfEmpty(requestTemplate, "codecType", "json");
            } else {
                // 未指定编码类型时分发使用javaobj序列化
                setHeaderIfEmpty(requestTemplate, "codecType",
                    "javaobj");
            }
            return;
        }

        // Passing InnerThreadTruck::put stores the flags on the current thread, where
        // BosLoadBalancerFeignClient.execute reads and clears them.
        boolean isKdConvertUrlEnable =
            isKdConvertUrlEnable(requestTemplate.feignTarget().type(), InnerThreadTruck::put);
        if (isKdConvertUrlEnable) {
            RegisterAppNameUtils.setRequestFeignParam(fparam);
            // Must run before uri() replaces the path, because buildOriginal reads
            // requestTemplate.url() to record the caller's original path.
            build(requestTemplate);
            requestTemplate.uri(FEIGN_KD_CONVERTER_SERVICE_REQUEST);
            // 如果是GET请求，转成Post请求再通过Feign调用。
            if (Request.HttpMethod.GET.name().endsWith(requestTemplate.method())) {
                requestTemplate.method(Request.HttpMethod.POST);
                // The thread value under commonRpcParam becomes the POST body, and the query
                // parameters are dropped. The value is then removed so a later call on the same
                // thread does not resend it.
                ByteArrayOutputStream bytesOutput = new ByteArrayOutputStream();
                KServiceSerializationFactory.getDefaultBinarySerializer()
                    .serialize(InnerThreadTruck.get("commonRpcParam"), bytesOutput);
                requestTemplate.body(bytesOutput.toByteArray(), null);
                requestTemplate.queries(null);
                InnerThreadTruck.remove("commonRpcParam");
            }
        } else {
            setThridHead(requestTemplate);
        }
    }

    private void setThridHead(RequestTemplate requestTemplate) {
        for (ThridHeadProvider loader : thridHeadloader) {
            Map<String, String> heads = loader.customHeaders();
            heads.forEach((k, v) -> setHeaderIfEmpty(requestTemplate, k, v));
        }
    }

    /**
     * 是否经转换地址调用；marks 接收需放入线程的标记
     */
    public static boolean isKdConvertUrlEnable(Class<?> type, BiConsumer<String, String> marks) {
        // When conversion is switched off, the result is always false; only the optional appName
        // mark can still be set.
        if (!isFeignConverterEnable) {
            if (isRegisterWithAppName) {
                marks.accept("kdConvertAppIdToAppNameEnable", "true");
            }
            return false;
        }
        EnableTianShuInvoke annotation = type.getAnnotation(EnableTianShuInvoke.class);
        boolean isTianShuService = ServiceEnv.isTianShuService();
        // Without the annotation, only a TianShu caller converts. For example, with conversion on
        // and a non-TianShu caller, this falls through to false with no marks.
        if (annotation == null) {
            if (isTianShuService) {
                marks.accept("kdConvertAppIdToAppNameEnable", "true");
                return true;
            }
        } else {
            if (annotation != null) {
                if (!isTianShuService && annotation.value()) {
                    // 非天枢服务之间使用kd友好地址调用
                    marks.accept("kdConvertAppIdToAppNameEnable",
                        "true");
                    return true;
                }
                // Annotated false with a TianShu caller: the call is direct, and the thread is
                // marked as invoking an outside service.
                if (isTianShuService && !annotation.value()) {
                    // 天枢服务调用外部服务
                    marks.accept("kdConvertAppIdToAppNameEnable",
                        "false");
                    marks.accept("tianshuInvokeOutService", "true");
                    return false;
                }
                if (isTianShuService && annotation.value()) {
                    // 天枢服务调用天枢服务
                    marks.accept("kdConvertAppIdToAppNameEnable",
                        "true");
                    return true;
                }
            }
        }
        // Reached for an unannotated non-TianShu caller, or an annotation of false on a
        // non-TianShu caller.
        return false;
    }

    private void build(RequestTemplate requestTemplate) {
        String url = requestTemplate.feignTarget().url();
        // If the target URL lacks the context path, neither the originalUri header nor the new
        // target is set.
        if (!url.contains(contextPath)) {
            return;
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        URI targetUri = URI.create(url);
        String[] parts = url.split(contextPath);
        if (parts.length == 2) {
            buildOriginal(requestTemplate, parts[1]);
            String target = targetUri.getScheme() + "://" + targetUri.getAuthority() + "/" + contextPath;
            requestTemplate.target(target);
        } else {
            buildOriginal(requestTemplate, "");
        }
    }

    /**
     * 将原始路径存放到 header
     */
    private void buildOriginal(RequestTemplate requestTemplate, String prefixPath) {
        String suffixUri = requestTemplate.url();
        String originalUri = prefixPath + suffixUri;
        // Strips the query string: "/api" plus "/users?id=1" gives "/api/users".
        int splitIndex = originalUri.indexOf("?");
        originalUri = (splitIndex > 0) ? originalUri.substring(0, splitIndex) : originalUri;
        setHeaderIfEmpty(requestTemplate, "originalUri", originalUri);
    }

    /**
     * True when any codecType header value counts as binary serialization according to
     * KServiceSerializationFactory.
     */
    private boolean isJavaobjCodeType(RequestTemplate requestTemplate) {
        Collection<String> collections =
            requestTemplate.headers().get("codecType");
        if (collections == null || collections.isEmpty()) {
            return false;
        }
        for (String type : collections) {
            if (KServiceSerializationFactory.isBinarySerialization(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the value only when the key has no values, so headers set by the caller or by an
     * earlier step win.
     */
    private void setHeaderIfEmpty(RequestTemplate requestTemplate, String key, String value) {
        Collection<String> collections = requestTemplate.headers().get(key);
        if (collections == null || collections.isEmpty()) {
            requestTemplate.header(key, value);
        }
    }

	@Override
	public int getOrder() {
		return 0;
	}
}
