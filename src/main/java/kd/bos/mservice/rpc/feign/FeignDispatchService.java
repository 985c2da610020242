/*
 * Declares a Feign client for the kdDispatchService service, whose base path comes from the
 * feign.client.context.path property.
 */
package kd.bos.mservice.rpc.feign;

import kd.bos.mservice.common.rpc.param.CommonRpcParam;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

/**
 * 分发调用：把调用方组装的 CommonRpcParam 提交到目标应用（线程中的请求应用）的 /kdDispatchServiceFeign
 */
@FeignClient(name = "kdDispatchService", path = "${feign.client.context.path}")
public interface FeignDispatchService {

    /**
     * Sends the target app id in the appId header and the CommonRpcParam as the body, returning
     * the decoded reply as a plain Object.
     */
    @PostMapping("/kdDispatchServiceFeign")
    Object invoke(@RequestHeader("appId") String appId, @RequestBody CommonRpcParam commonRpcParam);
}
