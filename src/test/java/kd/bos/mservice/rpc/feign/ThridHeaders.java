/*
 * Supplies the fixed X-Demo header that FeignCallTest expects on DirectClient's calls.
 */
package kd.bos.mservice.rpc.feign;

import java.util.Collections;
import java.util.Map;

public class ThridHeaders implements ThridHeadProvider {
    @Override
    public Map<String, String> customHeaders() {
        return Collections.singletonMap("X-Demo", "from-thrid-provider");
    }
}
