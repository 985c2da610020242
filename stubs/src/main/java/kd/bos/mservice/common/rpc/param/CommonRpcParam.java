package kd.bos.mservice.common.rpc.param;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.mservice.context.BaseContext;

/**
 * Stand-in for the framework's common module class of the same name: the description of one call.
 */
public class CommonRpcParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private String appId;
    private String interfaceName;
    private String methodName;
    private Class<?>[] paramsType;
    private Object[] params;
    private BaseContext baseContext;
    private final Map<String, String> attachments = new HashMap<>();

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setParamsType(Class<?>[] paramsType) {
        this.paramsType = paramsType;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }

    public void setBaseContext(BaseContext baseContext) {
        this.baseContext = baseContext;
    }

    public Map<String, String> getAttachments() {
        return attachments;
    }
}
