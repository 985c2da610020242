package kd.bos.mservice.provider;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.rpc.handshake.entity.HandShakeStatus;
import kd.bos.mservice.rpc.interceptor.InterceptorChainProvider;
import kd.bos.mservice.rpc.interceptor.chain.AbstractLinkedInterceptor;
import kd.bos.mservice.serialization.KServiceSerialization;
import kd.bos.mservice.serialization.KServiceSerializationFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.MethodParameter;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Stand-in for the framework's provider side, another module of the framework: it answers the converter
 * address, the dispatch address and the handshake of this library's callers by invoking the host's own
 * handlers and beans through the provider interceptor chain. A host imports it.
 */
@RestController
public class ProviderController {
    private static final String KD_SERIALIZATION = "application/xx-kd-serialization";

    @Autowired
    private RequestMappingHandlerMapping handlerMapping;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * A converted call: the host's handler mapped at the original path, called with the call's params (json
     * params converted to the handler's parameter types).
     */
    @PostMapping("/kdConverterServiceRequest")
    public void convert(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String codecType = request.getHeader("codecType");
        CommonRpcParam param = (CommonRpcParam) KServiceSerializationFactory
                .getSerializer(codecType == null ? "javaobj" : codecType)
                .deserialize(request.getInputStream(), CommonRpcParam.class);
        String path = request.getHeader("originalUri");
        HandlerMethod handler = handlerMapping.getHandlerMethods().entrySet().stream()
                .filter(entry -> entry.getKey().getPatternValues().contains(path)).map(Map.Entry::getValue)
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no handler at " + path))
                .createWithResolvedBean();
        Object[] args = param.getParams();
        if ("restTemplate".equals(param.getAttachments().get("rpcType"))
                && "GET".equals(param.getAttachments().get("rpcRequestMethod"))) {
            args = queryArguments(handler, (String) args[0]);
        } else if ("json".equals(codecType)) {
            Type[] types = handler.getMethod().getGenericParameterTypes();
            for (int i = 0; i < args.length; i++) {
                args[i] = objectMapper.convertValue(args[i], objectMapper.constructType(types[i]));
            }
        }
        answer(response, param, handler.getBean(), handler.getMethod(), args, null);
    }

    /**
     * A dispatch call: params are the app id, the service (bean) name, the method name and its arguments.
     */
    @PostMapping("/kdDispatchServiceFeign")
    public void dispatch(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // KDEncoder writes a CommonRpcParam with the default binary serializer, whatever the codecType header says
        CommonRpcParam param = (CommonRpcParam) KServiceSerializationFactory.getDefaultBinarySerializer()
                .deserialize(request.getInputStream(), CommonRpcParam.class);
        String[] serviceAndMethod = new AbstractLinkedInterceptor().getProviderServiceAndMethodName(param);
        Object bean = applicationContext.getBean(serviceAndMethod[0]);
        Object[] args = (Object[]) param.getParams()[3];
        Method method = Arrays.stream(bean.getClass().getMethods())
                .filter(m -> m.getName().equals(serviceAndMethod[1]) && m.getParameterCount() == args.length)
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no method " + serviceAndMethod[1]));
        answer(response, param, bean, method, args, request.getHeader("codecType"));
    }

    @PostMapping("/health/handShake")
    public void handShake(@RequestHeader("code") String code, HttpServletResponse response) {
        response.setHeader("code", code);
        response.setHeader("HandShakeStatus", HandShakeStatus.NORMAL.name());
    }

    private Object[] queryArguments(HandlerMethod handler, String query) {
        MultiValueMap<String, String> values = UriComponentsBuilder.newInstance().query(query).build().getQueryParams();
        MethodParameter[] parameters = handler.getMethodParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            RequestParam requestParam = parameters[i].getParameterAnnotation(RequestParam.class);
            args[i] = requestParam == null ? null : values.getFirst(requestParam.name());
        }
        return args;
    }

    private void answer(HttpServletResponse response, CommonRpcParam param, Object bean, Method method,
            Object[] args, String codecType) throws IOException {
        KServiceSerialization serializer = KServiceSerializationFactory.getDefaultBinarySerializer();
        Object result;
        try {
            result = InterceptorChainProvider.getProviderChain().handle(param, () -> method.invoke(bean, args));
            if (codecType != null) {
                response.setHeader("codecType", codecType);
                serializer = KServiceSerializationFactory.getSerializer(codecType);
            } else if (result instanceof String) {
                response.setContentType("text/plain;charset=UTF-8");
                response.getWriter().write((String) result);
                return;
            }
        } catch (Throwable e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            result = e instanceof InvocationTargetException ? e.getCause() : e;
        }
        response.setContentType(KD_SERIALIZATION);
        serializer.serialize(result, response.getOutputStream());
    }
}
