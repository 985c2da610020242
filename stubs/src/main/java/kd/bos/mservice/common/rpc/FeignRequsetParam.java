package kd.bos.mservice.common.rpc;

/**
 * Stand-in for the framework's common module class of the same name: the service a Feign call is made on.
 */
public class FeignRequsetParam {
    private String interfaceName;
    private String methodName;
    private Object[] params;

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Object[] getParams() {
        return params;
    }
}
